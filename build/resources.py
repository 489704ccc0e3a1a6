#!/usr/bin/env python3
"""The build's resource step (run by Maven in generate-sources).

Unpacks the AAR libraries that maven-dependency-plugin copied to <build>/aars: their classes go into
<build>/classes (so javac and the tests see them), their res/ is filtered for Debian's aapt2 (API 29
framework), compiled and linked with src/main/res into <build>/app.ap_, with an R class for the app, for
com.valdemex.ghlib and for every library package. Robolectric finds the linked resources through
com/android/tools/test_config.properties.
"""
import os, re, shutil, subprocess, sys, zipfile

root, build = sys.argv[1], sys.argv[2]
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
aars, work, classes = os.path.join(build, "aars"), os.path.join(build, "aar"), os.path.join(build, "classes")
gen = os.path.join(build, "generated-sources", "r")
manifest = os.path.join(root, "src", "main", "AndroidManifest.xml")
os.makedirs(classes, exist_ok=True)


def run(*cmd):
    p = subprocess.run(cmd, capture_output=True, text=True)
    if p.returncode:
        sys.exit("resources.py: %s failed:\n%s%s" % (cmd[0], p.stdout, p.stderr))


def filtered_res(src, dst):
    """Copies a library's res/ without what API 29's aapt2 can't link: -v30+ folders, macros, lStar."""
    macros = {}
    for d, _, files in os.walk(src):
        for f in files:
            if f.endswith(".xml"):
                for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', open(os.path.join(d, f), encoding="utf-8").read()):
                    macros[m.group(1)] = m.group(2).strip()
    for folder in os.listdir(src):
        v = re.search(r"-v(\d+)", folder)
        if v and int(v.group(1)) >= 30:
            continue
        os.makedirs(os.path.join(dst, folder))
        for f in os.listdir(os.path.join(src, folder)):
            a, b = os.path.join(src, folder, f), os.path.join(dst, folder, f)
            if not f.endswith(".xml"):
                shutil.copy(a, b)
                continue
            s = open(a, encoding="utf-8").read()
            s = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", s)
            s = re.sub(r"@macro/([A-Za-z0-9_.]+)", lambda m: macros[m.group(1)], s)
            s = re.sub(r'\s+android:lStar="[^"]*"', "", s)
            s = s.replace('<attr name="android:lStar"/>', '<attr name="lStarUnused" format="float"/>')
            open(b, "w", encoding="utf-8").write(s)


# 1. unpack the libraries (once)
packages, rtxt, flats = [], [], []
for aar in sorted(os.listdir(aars)):
    name = aar[:-4]
    d = os.path.join(work, name)
    if not os.path.isdir(d):
        with zipfile.ZipFile(os.path.join(aars, aar)) as z:
            z.extractall(d)
    stamp = os.path.join(classes, ".unpacked-" + name)
    if not os.path.exists(stamp):
        jars = [os.path.join(d, "classes.jar")] + [os.path.join(d, "libs", j) for j in os.listdir(os.path.join(d, "libs"))] if os.path.isdir(os.path.join(d, "libs")) else [os.path.join(d, "classes.jar")]
        for j in jars:
            if os.path.exists(j):
                with zipfile.ZipFile(j) as z:
                    z.extractall(classes, [n for n in z.namelist() if not n.startswith("META-INF/")])
        open(stamp, "w").close()
    r = os.path.join(d, "R.txt")
    if os.path.exists(r) and os.path.getsize(r):
        pkg = re.search(r'package="([^"]+)"', open(os.path.join(d, "AndroidManifest.xml"), encoding="utf-8").read()).group(1)
        packages.append(pkg)
        rtxt.append((pkg, r))
    if os.path.isdir(os.path.join(d, "res")) and os.listdir(os.path.join(d, "res")):
        flat = os.path.join(work, name + ".flat.zip")
        if not os.path.exists(flat):
            res = os.path.join(work, name + ".res")
            shutil.rmtree(res, ignore_errors=True)
            filtered_res(os.path.join(d, "res"), res)
            run("aapt2", "compile", "--dir", res, "-o", flat)
        flats.append(flat)

# 2. compile the app's resources and link everything (the app last: it overrides)
app_flat = os.path.join(build, "app-res.flat.zip")
run("aapt2", "compile", "--dir", os.path.join(root, "src", "main", "res"), "-o", app_flat)
shutil.rmtree(gen, ignore_errors=True)
apk = os.path.join(build, "app.ap_")
cmd = ["aapt2", "link", "-I", FRAMEWORK, "--manifest", manifest, "-o", apk, "--java", gen, "--auto-add-overlay",
       "--min-sdk-version", "24", "--target-sdk-version", "34",
       "--extra-packages", ":".join(sorted(set(packages)) + ["com.valdemex.ghlib"])]
for f in flats:
    cmd += ["-R", f]
run(*cmd + ["-R", app_flat])

# 3. the fields the libraries' R.txt lists that the filtering dropped: library code reads them at run time
fake = [0]
for pkg, r in rtxt:
    path = os.path.join(gen, *pkg.split("."), "R.java")
    java = open(path, encoding="utf-8").read()
    have = set(re.findall(r"public static (?:final )?int(?:\[\])? (\w+)\s*=", java))
    extra = {}
    for line in open(r, encoding="utf-8"):
        kind, typ, field = line.split()[:3]
        if field in have:
            continue
        if kind == "int[]":
            value = "{}"
        elif typ == "styleable":
            unused = field.replace("_android_lStar", "_lStarUnused")
            m = re.search(r"int %s\s*=\s*(\d+);" % unused, java)
            value = m.group(1) if m else "0"
        else:
            fake[0] += 1
            value = "0x7f3f%04x" % fake[0]
        extra.setdefault(typ, []).append("    public static final %s %s = %s;" % (kind, field, value))
        have.add(field)
    for typ, fields in extra.items():
        head = "  public static final class %s {" % typ
        if head in java:
            java = java.replace(head, head + "\n" + "\n".join(fields), 1)
        else:
            java = java.rstrip()[:-1] + head + "\n" + "\n".join(fields) + "\n  }\n}\n"
    open(path, "w", encoding="utf-8").write(java)

# 4. where Robolectric finds the resources
cfg = os.path.join(classes, "com", "android", "tools")
os.makedirs(cfg, exist_ok=True)
with open(os.path.join(cfg, "test_config.properties"), "w") as f:
    f.write("android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.valdemex.groundhopper\n" % (apk, manifest))
