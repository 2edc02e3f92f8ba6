package immersive.duna.com.immersivemode.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import immersive.duna.com.immersivemode.R;
import immersive.duna.com.immersivemode.listeners.QueryApps;
import immersive.duna.com.immersivemode.model.AppModel;
import immersive.duna.com.immersivemode.util.TrayUtils;
import immersive.duna.com.immersivemode.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists apps with an icon for each app's stored immersive state, and can be filtered by a
 * case-insensitive substring of package or app name.
 */
public class ApplicationsAdapter extends RecyclerView.Adapter<ApplicationsAdapter.AppViewHolder>implements Filterable{
    /** app list to show list in the recycler view */
    private List<AppModel> appList = new ArrayList<>();
    /**
     * This is the list that is displayed; every position, count and click refers to it, not to
     * appList.
     */
    private List<AppModel> appListFiltered = new ArrayList<>();
    /** icons for the different modes */
    private static Drawable nav, full, none, top;

    public ApplicationsAdapter(Context context) {
        full = ContextCompat.getDrawable(context, R.drawable.im_full_holo_half);
        nav = ContextCompat.getDrawable(context, R.drawable.im_nav_holo_half);
        none = ContextCompat.getDrawable(context,
                R.drawable.im_none_holo_half);
        top = ContextCompat.getDrawable(context,
                R.drawable.im_status_holo_half);
        // Both fields start as the same list, so items from addItem show at once until
        // onComplete or a filter replaces appListFiltered.
        appListFiltered = appList = new ArrayList<AppModel>();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                String charString = charSequence.toString();
                // Runs on a worker thread: the result is built apart and only publishResults, on
                // the main thread, replaces the displayed list.
                List<AppModel> result = appListFiltered;

                if (charString.isEmpty()) {

                    // An empty query restores the type-filtered list, which is null when appList
                    // is empty; getItemCount treats null as zero.
                    result = applyAppTypes();
                } else {
                    List<AppModel> filteredList = new ArrayList<>();

                    try{
                        for (AppModel app : appList) {

                            // Example: the query "cam" matches package "com.android.camera" and
                            // also the name "Camera".
                            if (app.appPackage.toLowerCase().contains(charString.toLowerCase()) || app.appName.toLowerCase().contains(charString.toLowerCase())) {

                                filteredList.add(app);
                            }
                        }

                        result = filteredList;
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = result;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The cast holds because both paths above produce an ArrayList or null.
                appListFiltered = (ArrayList<AppModel>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    /**
     * User apps are always kept, while system, signed-system and privileged apps are kept only
     * when their tray setting is on. Any other type is dropped. It returns a new list and leaves
     * appListFiltered untouched; for a null or empty appList it returns null.
     */
    public List<AppModel> applyAppTypes(){
        if(appList == null || appList.size() == 0)
            return null;

        List<AppModel> typed = new ArrayList<AppModel>();
        for(AppModel a: appList){
            if(a.type == QueryApps.AppType.USER){
                typed.add(a);

            }else if(a.type == QueryApps.AppType.SYSTEM){
                if(TrayUtils.INSTANCE.getAppType("key_system"))
                    typed.add(a);

            }else if(a.type == QueryApps.AppType.SIGNED_SYSTEM){
                if(TrayUtils.INSTANCE.getAppType("key_system_signed"))
                    typed.add(a);

            }else if(a.type == QueryApps.AppType.PRIVILEGED){
                if(TrayUtils.INSTANCE.getAppType("key_privileged"))
                    typed.add(a);
            }

        }
        return typed;
    }

    /**
     * Call this after the last addItem so the display switches from the raw list to the
     * type-filtered one.
     */
    public void onComplete(){
        List<AppModel> typed = applyAppTypes();
        if (typed != null)
            appListFiltered = typed;
        notifyDataSetChanged();
    }

    @Override
    public ApplicationsAdapter.AppViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.app_item, viewGroup, false);

        return new AppViewHolder(view);
    }

    /**
     * The new item is visible only while both lists are still the same object; otherwise it
     * appears after the next onComplete or filter.
     */
    public void addItem(AppModel appModel){
        appList.add(appModel);
        super.notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(AppViewHolder appViewHolder, int i) {
        AppModel appModel = appListFiltered.get(i);

        appViewHolder.textName.setText(appModel.appName);
        appViewHolder.textPackage = appModel.appPackage;
        appViewHolder.imageView.setImageDrawable(appModel.drawable);

        // The state is read from storage on every bind, so recycled rows always show the stored
        // state.
        TrayUtils.AppImmersiveState currentState = TrayUtils.INSTANCE.getAppKey(appListFiltered.get(i).appPackage);

        handleImmersiveState(appViewHolder.stateImage, currentState);
    }

    /**
     * sets the image according to the state
     */
    private void handleImmersiveState(ImageView stateImage, TrayUtils.AppImmersiveState currentState) {
        // A state other than these four leaves whatever icon the recycled view had before.
        switch (currentState) {
            case NONE:
                stateImage.setImageDrawable(none);
                break;
            case BOTTOM:
                stateImage.setImageDrawable(nav);
                break;
            case BOTH:
                stateImage.setImageDrawable(full);
                break;
            case TOP:
                stateImage.setImageDrawable(top);
                break;
        }
    }

    @Override
    public int getItemCount() {
        return appListFiltered == null ? 0 : appListFiltered.size();
    }

    public class AppViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView textName;
        ImageView imageView;
        ImageView stateImage;
        String textPackage;

        AppViewHolder(View view) {
            super(view);

            textName = view.findViewById(R.id.text_name);
            imageView = view.findViewById(R.id.image_item);
            stateImage = view.findViewById(R.id.state_image);

            view.setOnClickListener(this);

        }

        @Override
        public void onClick(View view) {

            try {
                // During layout changes getAdapterPosition can be -1, and the exception that get
                // then throws is swallowed, so the click does nothing.
                AppModel appModel = appListFiltered.get(getAdapterPosition());

                TrayUtils.AppImmersiveState currentState = TrayUtils.INSTANCE.getAppKey(appModel.appPackage);

                // set to next state from currentState
                TrayUtils.AppImmersiveState finalState = currentState.next();

                /*
                 * skip the TOP state unless write settings are enabled
                 * and the ultra mode is active
                 * */
                if(finalState == TrayUtils.AppImmersiveState.TOP &&
                        (!Utils.checkWriteEnabled(view.getContext())
                        || TrayUtils.INSTANCE.getProMode() != TrayUtils.ProMode.ULTRA)){

                    finalState = finalState.next();
                }
                // The icon shows the locally computed state, including the TOP skip, while the
                // stored value is advanced separately and not read back here.
                handleImmersiveState(stateImage, finalState);

                TrayUtils.INSTANCE.writeAppKeyNextState(appModel.appPackage);

            }catch (Exception ignored){
            }

        }
    }
}
