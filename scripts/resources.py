#!/usr/bin/env python3
"""Android resource step of the Maven build (run by antrun in generate-sources).

Unpacks the AARs that maven-dependency-plugin copied to target/aars (their classes go to
target/classes), compiles their res/ and src/main/res with aapt2, links them against the framework
with the ids of the committed R.java files kept (--stable-ids), writes R.java for the libraries to
target/generated-sources/r and tells Robolectric where the resources and the manifest are.
"""
import glob
import os
import re
import shutil
import subprocess
import sys
import zipfile

APP_PACKAGE = 'com.lanbelio.app'
COMMITTED_R = ['src/main/java/com/lanbelio/app/R.java', 'src/main/java/androidx/recyclerview/R.java']


def run(*args):
    subprocess.run(args, check=True)


def stable_ids(path):
    lines = []
    for source in COMMITTED_R:
        kind = None
        for line in open(source, encoding='utf-8'):
            m = re.search(r'static final class (\w+)', line)
            if m:
                kind = m.group(1)
                continue
            m = re.search(r'static int (\w+) = (\d+);', line)
            if m and kind != 'styleable':
                name = m.group(1).replace('_', '.') if kind == 'style' else m.group(1)
                lines.append(f'{APP_PACKAGE}:{kind}/{name} = 0x{int(m.group(2)):08x}')
    with open(path, 'w', encoding='utf-8') as f:
        f.write('\n'.join(sorted(set(lines))) + '\n')


def main():
    framework = sys.argv[1]
    target = os.path.abspath('target')
    work = os.path.join(target, 'android')
    shutil.rmtree(work, ignore_errors=True)
    os.makedirs(work)
    classes = os.path.join(target, 'classes')
    os.makedirs(classes, exist_ok=True)

    zips, packages = [], []
    for aar in sorted(glob.glob(os.path.join(target, 'aars', '*.aar'))):
        name = os.path.basename(aar)[:-4]
        out = os.path.join(work, name)
        with zipfile.ZipFile(aar) as z:
            z.extractall(out)
        for jar in [os.path.join(out, 'classes.jar')] + glob.glob(os.path.join(out, 'libs', '*.jar')):
            if os.path.exists(jar):
                with zipfile.ZipFile(jar) as z:
                    z.extractall(classes)
        res = os.path.join(out, 'res')
        if os.path.isdir(res) and os.listdir(res):
            zips.append(os.path.join(work, name + '.zip'))
            run('aapt2', 'compile', '--dir', res, '-o', zips[-1])
        r_txt = os.path.join(out, 'R.txt')
        if os.path.exists(r_txt) and os.path.getsize(r_txt) > 0:
            package = re.search(r'package="([^"]+)"', open(os.path.join(out, 'AndroidManifest.xml'), encoding='utf-8').read()).group(1)
            if package not in (APP_PACKAGE, 'androidx.recyclerview'):
                packages.append(package)

    app_zip = os.path.join(work, 'app.zip')
    run('aapt2', 'compile', '--dir', 'src/main/res', '-o', app_zip)
    ids = os.path.join(work, 'stable-ids.txt')
    stable_ids(ids)
    generated = os.path.join(target, 'generated-sources', 'r')
    shutil.rmtree(generated, ignore_errors=True)
    manifest = os.path.abspath('src/main/AndroidManifest.xml')
    apk = os.path.join(target, 'resources.ap_')
    link = ['aapt2', 'link', '-o', apk, '-I', framework, '--manifest', manifest,
            '--min-sdk-version', '24', '--target-sdk-version', '34', '--auto-add-overlay',
            '--stable-ids', ids, '--java', generated, '--extra-packages', ':'.join(sorted(set(packages)))]
    for z in zips + [app_zip]:
        link += ['-R', z]
    run(*link)
    for package in (APP_PACKAGE, 'androidx.recyclerview'):
        r_java = os.path.join(generated, *package.split('.'), 'R.java')
        if os.path.exists(r_java):
            os.remove(r_java)

    config = os.path.join(target, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, 'test_config.properties'), 'w', encoding='utf-8') as f:
        f.write(f'android_resource_apk={apk}\nandroid_merged_manifest={manifest}\n'
                f'android_custom_package={APP_PACKAGE}\n')


if __name__ == '__main__':
    main()
