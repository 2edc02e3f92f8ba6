#!/usr/bin/env python3
"""Build step run by Maven (generate-sources): makes the AAR libraries usable in a plain Maven build.

For each AAR listed in target/aars.txt (written by dependency:list) it unpacks classes.jar into
target/classes (test-scope ones into target/test-classes), copies its res/ with the few fixes that
Debian's aapt needs, then compiles the app's resources over them with aapt into target/resources.ap_
and the R classes (app and libraries) into target/generated-sources/r, and writes Robolectric's
com/android/tools/test_config.properties.
"""
import glob, os, re, shutil, subprocess, sys, zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
PACKAGE = "immersive.duna.com.immersivemode"

target = os.path.abspath(sys.argv[1])
base = os.path.dirname(target)
manifest = os.path.join(base, "src/main/AndroidManifest.xml")
aar_root = os.path.join(target, "aar")

LINE = re.compile(r"(\S+):(\S+):aar:(\S+):(\w+):(/\S+\.aar)")
aars = [LINE.search(l).groups() for l in open(os.path.join(target, "aars.txt")) if LINE.search(l)]


def unpack(group, artifact, version, scope, path):
    out = os.path.join(aar_root, "%s-%s-%s" % (group, artifact, version))
    if not os.path.isdir(out):
        with zipfile.ZipFile(path) as z:
            z.extractall(out)
    classes = os.path.join(target, "test-classes" if scope == "test" else "classes")
    for jar in [os.path.join(out, "classes.jar")] + glob.glob(os.path.join(out, "libs/*.jar")):
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                z.extractall(classes, [n for n in z.namelist() if not n.startswith("META-INF/")])
    return out


def fix_res(res, macros):
    """Rewrites what aapt (API 29 framework) can't read; each fix keeps the resource's meaning."""
    for f in glob.glob(os.path.join(res, "**/*.xml"), recursive=True):
        text = original = open(f, encoding="utf-8").read()
        for name, value in macros.items():
            text = text.replace("@macro/" + name, value)
        text = re.sub(r"\s*<macro name=\"[^\"]*\">[^<]*</macro>", "", text)
        text = re.sub(r"<id name=", "<item type=\"id\" name=", text)
        text = re.sub(r"(<attr name=\"android:[^\"]*\")\s+format=\"[^\"]*\"", r"\1", text)
        text = re.sub(r"<attr format=\"[^\"]*\" name=\"android:", "<attr name=\"android:", text)
        text = re.sub(r"<attr name=\"android:lStar\"\s*/>", "<attr format=\"float\" name=\"android_lStar\"/>", text)
        text = re.sub(r"\s+android:lStar=\"[^\"]*\"", "", text)
        text = re.sub(r"@android:color/system_\w+", "#FF808080", text)
        text = re.sub(r"<dimen name=\"([^\"]*)\">([^<]*%)</dimen>", r'<item type="dimen" name="\1">\2</item>', text)
        if "/values" not in f:
            text = text.replace("\"@id/", "\"@+id/")
        if text != original:
            open(f, "w", encoding="utf-8").write(text)


libs = []
for group, artifact, version, scope, path in aars:
    out = unpack(group, artifact, version, scope, path)
    res = os.path.join(out, "res")
    if scope != "test" and os.path.isdir(res) and os.listdir(res):
        package = re.search(r"package=\"([^\"]+)\"", open(os.path.join(out, "AndroidManifest.xml")).read()).group(1)
        libs.append((package, res))

macros = {}
for _, res in libs:
    for f in glob.glob(os.path.join(res, "values*/*.xml")):
        macros.update(re.findall(r"<macro name=\"([^\"]*)\">([^<]*)</macro>", open(f, encoding="utf-8").read()))
for _, res in libs:
    fix_res(res, macros)

r_dir = os.path.join(target, "generated-sources/r")
os.makedirs(r_dir, exist_ok=True)
command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", manifest, "-I", FRAMEWORK,
           "-S", os.path.join(base, "src/main/res")]
for _, res in libs:
    command += ["-S", res]
command += ["--extra-packages", ":".join(p for p, _ in libs), "-J", r_dir,
            "-F", os.path.join(target, "resources.ap_")]
subprocess.run(command, check=True)

config = os.path.join(target, "test-classes/com/android/tools")
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, "test_config.properties"), "w") as f:
    f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n"
            % (manifest, os.path.join(target, "resources.ap_"), PACKAGE))
