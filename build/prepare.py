#!/usr/bin/env python3
"""Android build steps Maven has no plugin for, run in generate-sources (see pom.xml).

1. Copies src/main/java to target/main-src, less the files listed in build/excluded-sources.txt.
2. Unpacks each AAR's classes.jar and libs/*.jar into target/classes (Maven puts no AAR on a class path).
3. Links the libraries' and the app's resources with Debian's aapt2 against framework-res.apk (API 29)
   plus a small framework package holding the public android.R resources of android-all that API 29
   lacks, and writes R.java for the app and for each library package, the merged manifest,
   resources.ap_ and Robolectric's test_config.properties.
Usage: prepare.py <android-all jar>
"""
import glob
import hashlib
import os
import re
import shutil
import subprocess
import sys
import zipfile
import xml.etree.ElementTree as ET

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.join(ROOT, "target")
PKG = "tech.lorvovio.android.id_guard"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
ANDROID_NS = "http://schemas.android.com/apk/res/android"
TOOLS_NS = "http://schemas.android.com/tools"


def run(*args, **kw):
    subprocess.run([str(a) for a in args], check=True, **kw)


def stamp_ok(name, key):
    path = os.path.join(T, "stamps", name)
    return os.path.exists(path) and open(path).read() == key


def stamp_set(name, key):
    os.makedirs(os.path.join(T, "stamps"), exist_ok=True)
    open(os.path.join(T, "stamps", name), "w").write(key)


def tree_key(*dirs):
    h = hashlib.sha1()
    for d in dirs:
        for p in sorted(glob.glob(os.path.join(d, "**"), recursive=True)):
            if os.path.isfile(p):
                h.update(p.encode())
                h.update(str(os.path.getmtime(p)).encode())
                h.update(str(os.path.getsize(p)).encode())
    return h.hexdigest()


def copy_sources():
    src = os.path.join(ROOT, "src/main/java")
    dst = os.path.join(T, "main-src")
    excluded = set()
    listing = os.path.join(ROOT, "build/excluded-sources.txt")
    if os.path.exists(listing):
        for line in open(listing):
            line = line.split("#")[0].strip()
            if line:
                excluded.add(line)
    wanted = {}
    for p in glob.glob(os.path.join(src, "**/*.*"), recursive=True):
        rel = os.path.relpath(p, src)
        if rel not in excluded and (rel.endswith(".kt") or rel.endswith(".java")):
            wanted[rel] = p
    for p in glob.glob(os.path.join(dst, "**/*.*"), recursive=True):
        if os.path.relpath(p, dst) not in wanted:
            os.remove(p)
    for rel, p in wanted.items():
        out = os.path.join(dst, rel)
        if not os.path.exists(out) or open(out, "rb").read() != open(p, "rb").read():
            os.makedirs(os.path.dirname(out), exist_ok=True)
            shutil.copyfile(p, out)


def unpack_aars():
    aars = sorted(glob.glob(os.path.join(T, "aars", "*.aar")))
    key = hashlib.sha1("\n".join(aars).encode()).hexdigest()
    out = os.path.join(T, "aar")
    classes = os.path.join(T, "classes")
    if stamp_ok("aars", key) and os.path.isdir(classes):
        return aars
    shutil.rmtree(out, ignore_errors=True)
    os.makedirs(classes, exist_ok=True)
    for aar in aars:
        name = os.path.basename(aar)[:-4]
        d = os.path.join(out, name)
        with zipfile.ZipFile(aar) as z:
            z.extractall(d)
        for jar in [os.path.join(d, "classes.jar")] + glob.glob(os.path.join(d, "libs", "*.jar")):
            if not os.path.exists(jar):
                continue
            with zipfile.ZipFile(jar) as z:
                for info in z.infolist():
                    n = info.filename
                    if info.is_dir():
                        continue
                    if n.startswith("META-INF/"):
                        # keep each library's Kotlin module file apart; drop signatures and manifests
                        if not n.endswith(".kotlin_module"):
                            continue
                        n = "META-INF/%s-%s" % (name, os.path.basename(n))
                    target = os.path.join(classes, n)
                    os.makedirs(os.path.dirname(target), exist_ok=True)
                    with z.open(info) as i, open(target, "wb") as o:
                        shutil.copyfileobj(i, o)
    stamp_set("aars", key)
    return aars


def framework_extra(android_all):
    """A framework package with the public android.R resources of android-all that API 29 lacks."""
    apk = os.path.join(T, "aapt", "framework-extra.apk")
    if stamp_ok("framework-extra", android_all) and os.path.exists(apk):
        return apk
    work = os.path.join(T, "aapt", "framework-extra")
    shutil.rmtree(work, ignore_errors=True)
    os.makedirs(os.path.join(work, "res", "values"))
    dump = subprocess.run(["aapt2", "dump", "resources", FRAMEWORK], capture_output=True, text=True).stdout
    have = set(re.findall(r"resource 0x[0-9a-f]{8} ([a-z]+/[A-Za-z0-9_.]+)", dump))
    lister = os.path.join(ROOT, "build", "ListAndroidR.java")
    out = subprocess.run(["java", lister, android_all], capture_output=True, text=True, check=True).stdout
    kinds = {"attr": 0x01, "id": 0x02, "style": 0x03, "string": 0x04, "dimen": 0x05, "color": 0x06, "integer": 0x0e, "bool": 0x11}
    values, public = [], []
    for line in out.splitlines():
        kind, name, value = line.split()
        value = int(value)
        if kind not in kinds or (value >> 16) & 0xff != kinds[kind]:
            continue  # other types, and staged resources under a second type id
        res = name.replace("_", ".") if kind == "style" else name
        if "%s/%s" % (kind, res) in have or "%s/%s" % (kind, name) in have:
            continue
        if kind == "attr":
            values.append('<attr name="%s"/>' % res)
        elif kind == "id":
            values.append('<item type="id" name="%s"/>' % res)
        elif kind == "style":
            values.append('<style name="%s"/>' % res)
        elif kind == "string":
            values.append('<string name="%s">%s</string>' % (res, res))
        elif kind == "dimen":
            values.append('<dimen name="%s">0dp</dimen>' % res)
        elif kind == "color":
            values.append('<color name="%s">#ff808080</color>' % res)
        elif kind == "integer":
            values.append('<integer name="%s">0</integer>' % res)
        elif kind == "bool":
            values.append('<bool name="%s">false</bool>' % res)
        public.append('<public type="%s" name="%s" id="0x%08x"/>' % (kind, res, value))
    open(os.path.join(work, "res", "values", "values.xml"), "w").write(
        "<resources>\n%s\n</resources>\n" % "\n".join(values))
    open(os.path.join(work, "res", "values", "public.xml"), "w").write(
        "<resources>\n%s\n</resources>\n" % "\n".join(public))
    open(os.path.join(work, "AndroidManifest.xml"), "w").write(
        '<manifest xmlns:android="%s" package="android"/>\n' % ANDROID_NS)
    run("aapt2", "compile", "--dir", os.path.join(work, "res"), "-o", os.path.join(work, "res.zip"))
    run("aapt2", "link", "-x", "--manifest", os.path.join(work, "AndroidManifest.xml"),
        "-o", apk, os.path.join(work, "res.zip"))
    stamp_set("framework-extra", android_all)
    return apk


def inline_macros(res_dir):
    """aapt2 10 rejects <macro>: put each macro's value where it is referenced."""
    macros = {}
    files = glob.glob(os.path.join(res_dir, "values*", "*.xml"))
    for f in files:
        for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', open(f, encoding="utf-8").read()):
            macros[m.group(1)] = m.group(2).strip()
    if not macros:
        return
    for f in glob.glob(os.path.join(res_dir, "**", "*.xml"), recursive=True):
        text = open(f, encoding="utf-8").read()
        new = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", text)
        for _ in range(3):
            new = re.sub(r"@macro/([A-Za-z0-9_.]+)", lambda m: macros.get(m.group(1), m.group(0)), new)
        if new != text:
            open(f, "w", encoding="utf-8").write(new)


def compile_library_resources(aars):
    compiled = []
    for aar in aars:
        name = os.path.basename(aar)[:-4]
        d = os.path.join(T, "aar", name)
        res = os.path.join(d, "res")
        out = os.path.join(T, "aapt", "lib", name + ".zip")
        if os.path.isdir(res) and glob.glob(os.path.join(res, "*", "*")):
            if not os.path.exists(out):
                inline_macros(res)
                os.makedirs(os.path.dirname(out), exist_ok=True)
                run("aapt2", "compile", "--dir", res, "-o", out)
            compiled.append(out)
    return compiled


def merge_manifest(aars):
    ET.register_namespace("android", ANDROID_NS)
    ET.register_namespace("tools", TOOLS_NS)
    app = ET.parse(os.path.join(ROOT, "src/main/AndroidManifest.xml"))
    root = app.getroot()
    application = root.find("application")
    perms = {p.get("{%s}name" % ANDROID_NS) for p in root.findall("uses-permission")}
    names = {c.get("{%s}name" % ANDROID_NS) for c in application}
    for aar in aars:
        mf = os.path.join(T, "aar", os.path.basename(aar)[:-4], "AndroidManifest.xml")
        if not os.path.exists(mf):
            continue
        lib = ET.parse(mf).getroot()
        for p in lib.findall("uses-permission"):
            n = p.get("{%s}name" % ANDROID_NS)
            if n not in perms:
                perms.add(n)
                root.insert(0, p)
        la = lib.find("application")
        if la is None:
            continue
        for c in la:
            n = c.get("{%s}name" % ANDROID_NS)
            if c.tag in ("activity", "service", "provider", "receiver") and n not in names:
                names.add(n)
                application.append(c)
            elif c.tag == "provider":
                # androidx-startup: every library lists its initializer under the one InitializationProvider
                next(e for e in application if e.get("{%s}name" % ANDROID_NS) == n).extend(c.findall("meta-data"))
    for e in root.iter():
        for a in list(e.attrib):
            if a.startswith("{%s}" % TOOLS_NS):
                del e.attrib[a]
    text = ET.tostring(root, encoding="unicode").replace("${applicationId}", PKG)
    out = os.path.join(T, "aapt", "AndroidManifest.xml")
    open(out, "w").write('<?xml version="1.0" encoding="utf-8"?>\n' + text)
    return out


def read_symbols(path):
    symbols = {}
    for line in open(path):
        parts = line.split(None, 3)
        if len(parts) == 4:
            symbols[(parts[1], parts[2])] = (parts[0], parts[3].strip())
    return symbols


def write_library_r(aars, linked):
    gen = os.path.join(T, "generated-sources", "r")
    for aar in aars:
        d = os.path.join(T, "aar", os.path.basename(aar)[:-4])
        rtxt, mf = os.path.join(d, "R.txt"), os.path.join(d, "AndroidManifest.xml")
        if not os.path.exists(rtxt) or not os.path.exists(mf) or os.path.getsize(rtxt) == 0:
            continue
        package = ET.parse(mf).getroot().get("package")
        if not package or package == PKG:
            continue
        by_type = {}
        for (kind, name), (jtype, value) in read_symbols(rtxt).items():
            jtype2, linked_value = linked.get((kind, name), (jtype, None))
            if linked_value is None:
                linked_value = "{ }" if jtype == "int[]" else "0"
            by_type.setdefault(kind, []).append("    public static %s %s = %s;" % (jtype, name, linked_value))
        lines = ["package %s;" % package, "", "public final class R {"]
        for kind in sorted(by_type):
            lines.append("  public static final class %s {" % kind)
            lines.extend(sorted(by_type[kind]))
            lines.append("  }")
        lines.append("}")
        out = os.path.join(gen, *package.split("."), "R.java")
        os.makedirs(os.path.dirname(out), exist_ok=True)
        open(out, "w").write("\n".join(lines) + "\n")


def resources(aars, android_all):
    extra = framework_extra(android_all)
    libs = compile_library_resources(aars)
    app_res = os.path.join(ROOT, "src/main/res")
    app_zip = os.path.join(T, "aapt", "app.zip")
    key = tree_key(app_res, os.path.join(ROOT, "src/main/assets")) + tree_key(
        os.path.join(ROOT, "src/main/AndroidManifest.xml"), os.path.join(ROOT, "build"))
    apk = os.path.join(T, "aapt", "resources.ap_")
    gen = os.path.join(T, "generated-sources", "r")
    if stamp_ok("resources", key) and os.path.exists(apk) and os.path.isdir(gen):
        return
    if os.path.exists(app_zip):
        os.remove(app_zip)
    run("aapt2", "compile", "--dir", app_res, "-o", app_zip)
    manifest = merge_manifest(aars)
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    symbols = os.path.join(T, "aapt", "R.txt")
    cmd = ["aapt2", "link", "--auto-add-overlay", "--no-version-vectors", "-I", FRAMEWORK, "-I", extra,
           "--manifest", manifest, "--java", gen, "--custom-package", PKG,
           "--output-text-symbols", symbols, "--stable-ids", os.path.join(ROOT, "build", "stable-ids.txt"),
           "-o", apk]
    assets = os.path.join(ROOT, "src/main/assets")
    if os.path.isdir(assets):
        cmd += ["-A", assets]
    for lib in libs:
        cmd += ["-R", lib]
    cmd += ["-R", app_zip]
    run(*cmd)
    write_library_r(aars, read_symbols(symbols))
    stamp_set("resources", key)


def test_config():
    d = os.path.join(T, "test-classes", "com", "android", "tools")
    os.makedirs(d, exist_ok=True)
    open(os.path.join(d, "test_config.properties"), "w").write(
        "android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_merged_assets=%s\nandroid_custom_package=%s\n"
        % (os.path.join(T, "aapt", "AndroidManifest.xml"), os.path.join(T, "aapt", "resources.ap_"),
           os.path.join(ROOT, "src/main/assets"), PKG))


def main():
    android_all = sys.argv[1]
    os.makedirs(os.path.join(T, "aapt"), exist_ok=True)
    copy_sources()
    aars = unpack_aars()
    resources(aars, android_all)
    test_config()


if __name__ == "__main__":
    main()
