#!/usr/bin/env python3
"""Build step run by Maven at generate-sources (exec-maven-plugin).

Unpacks the AARs that maven-dependency-plugin copied into target/aars (their classes into
target/classes, test-only ones into target/test-classes), compiles the app's and the AARs'
resources with Debian's aapt into target/resources.ap_ (read by Robolectric) and generates the
libraries' R classes. The checked-in src/main/java/com/ralrevia/admin/R.java stays the app's R:
the build fails when an id that aapt gives differs from the one R.java names.
"""
import glob, os, re, shutil, subprocess, sys, zipfile

base = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
target = os.path.join(base, "target")
unpacked = os.path.join(target, "aar-unpacked")
generated = os.path.join(target, "generated-sources", "aapt")
manifest = os.path.join(base, "src", "main", "AndroidManifest.xml")
shutil.rmtree(unpacked, ignore_errors=True)
shutil.rmtree(generated, ignore_errors=True)
os.makedirs(generated)

res_dirs, packages = [], []
for scope, classes in (("main", "classes"), ("test", "test-classes")):
    for aar in sorted(glob.glob(os.path.join(target, "aars", scope, "*.aar"))):
        out = os.path.join(unpacked, os.path.basename(aar)[:-4])
        with zipfile.ZipFile(aar) as z:
            z.extractall(out)
        jar = os.path.join(out, "classes.jar")
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                z.extractall(os.path.join(target, classes))
        if scope != "main":
            continue
        res = os.path.join(out, "res")
        if os.path.isdir(res) and os.listdir(res):
            res_dirs.append(res)
            # aapt v1 rejects aapt2's <id name="x"/> in values files.
            for values in glob.glob(os.path.join(res, "values*", "*.xml")):
                with open(values, encoding="utf-8") as f:
                    text = f.read()
                fixed = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
                if fixed != text:
                    with open(values, "w", encoding="utf-8") as f:
                        f.write(fixed)
        r_txt = os.path.join(out, "R.txt")
        if os.path.exists(r_txt) and os.path.getsize(r_txt) > 0:
            with open(os.path.join(out, "AndroidManifest.xml"), encoding="utf-8") as f:
                packages.append(re.search(r'package="([^"]+)"', f.read()).group(1))

command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", manifest, "-I", "/usr/share/android-framework-res/framework-res.apk",
           "-S", os.path.join(base, "src", "main", "res")]
for res in res_dirs:
    command += ["-S", res]
if packages:
    command += ["--extra-packages", ":".join(packages)]
command += ["-J", generated, "-F", os.path.join(target, "resources.ap_")]
subprocess.run(command, check=True)


def ids(path):
    found, kind = {}, None
    with open(path, encoding="utf-8") as f:
        for line in f:
            m = re.search(r"class (\w+) \{", line)
            if m:
                kind = m.group(1)
            m = re.search(r"int (\w+)\s*=\s*(0x[0-9a-fA-F]+);", line)
            if m:
                found[kind + "." + m.group(1)] = int(m.group(2), 16)
    return found


app_r = os.path.join(generated, "com", "ralrevia", "admin", "R.java")
made = ids(app_r)
checked_in = ids(os.path.join(base, "src", "main", "java", "com", "ralrevia", "admin", "R.java"))
wrong = [f"{name}: R.java 0x{value:08x}, aapt 0x{made[name]:08x}"
         for name, value in checked_in.items() if name in made and made[name] != value]
os.remove(app_r)
if wrong:
    sys.exit("Resource ids differ from R.java:\n" + "\n".join(wrong))
