# Rewrites unpacked AAR res in place so that Debian's aapt 10, linking against the API 29
# framework, takes it. Called by link-res.sh with each AAR's res folder.
import pathlib, re, sys

rules = [
    # A framework attribute named again in a declare-styleable may not carry a format.
    (r'<attr format="[^"]*" name="(android:[^"]*)"', r'<attr name="\1"'),
    # aapt 10 declares ids only as items.
    (r'<id name="([^"]*)"\s*/>', r'<item type="id" name="\1"/>'),
    # android:lStar is API 31; a local float attribute keeps the R field that core reads.
    (r'<attr name="android:lStar"/>', r'<attr format="float" name="android_lStar"/>'),
]

# A layout may name an id that only another layout declares.
layout_rules = [(r'"@id/', r'"@+id/')]

for folder in sys.argv[1:]:
    for path in pathlib.Path(folder).glob('*/*.xml'):
        text = original = path.read_text(encoding='utf-8')
        for pattern, replacement in rules if path.parent.name.startswith('values') else layout_rules:
            text = re.sub(pattern, replacement, text)
        if text != original:
            path.write_text(text, encoding='utf-8')
