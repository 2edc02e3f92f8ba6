// Stand-in for the AwesomeDialog library's Closure interface, written for this project.
package com.awesomedialog.blennersilva.awesomedialoglibrary.interfaces;

/**
 * Action run when a dialog button is clicked.
 */
public interface Closure {
    void exec();
}
