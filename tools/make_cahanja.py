#!/usr/bin/env python3
"""Writes src/main/assets/han/cahanja.ezx, the table TextDecoder.loadCharMap reads: 0x10000
little-endian 16-bit entries, entry i the Hangul that UTF-16 unit i is shown as (0: unchanged).

- Hanja (U+3400..U+9F9C, U+F900..U+FA0B): the first Korean reading (kHangul) of the Unicode
  Consortium's Unihan database, as Debian's unicode-data package ships it.
- Kana (U+3041..U+30F3): the Hangul spelling of each kana's sound, from its Unicode name by the
  rules below.

Run: apt-get install unicode-data && python3 tools/make_cahanja.py
"""
import bz2
import re
import struct
import unicodedata

UNIHAN = "/usr/share/unicode/Unihan_Readings.txt.bz2"
OUT = "src/main/assets/han/cahanja.ezx"

table = [0] * 0x10000

for line in bz2.open(UNIHAN, "rt", encoding="utf-8"):
    m = re.match(r"U\+([0-9A-F]{4})\tkHangul\t(\S)", line)
    if m:
        code = int(m.group(1), 16)
        if 0x3400 <= code <= 0x9F9C or 0xF900 <= code <= 0xFA0B:
            table[code] = ord(m.group(2))

# consonant (initial jamo index) and vowel (medial jamo index) of each kana sound
INITIAL = {"": 11, "K": 15, "G": 0, "S": 9, "Z": 12, "T": 16, "D": 3, "N": 2, "H": 18,
           "B": 7, "P": 17, "M": 6, "Y": 11, "R": 5, "W": 11, "CH": 14, "SH": 9, "J": 12,
           "TS": 10, "F": 18}
MEDIAL = {"A": 0, "I": 20, "U": 13, "E": 5, "O": 8}
GLIDE = {"Y": {"A": 2, "U": 17, "O": 12}, "W": {"A": 9, "I": 20, "E": 5, "O": 8}}


def hangul(sound):
    m = re.match(r"^(CH|SH|TS|[KGSZTDNHBPMYRWJF]?)([AIUEO])$", sound)
    if not m:
        return 0
    cons, vowel = m.groups()
    medial = GLIDE.get(cons, {}).get(vowel, MEDIAL[vowel])
    if vowel == "U" and cons in ("S", "Z", "TS"):
        medial = 18  # su, zu, tsu are spelt with eu
    if cons == "SH" and vowel == "I":
        cons = "S"
    return 0xAC00 + (INITIAL[cons] * 21 + medial) * 28


for code in range(0x3041, 0x30F4):
    name = unicodedata.name(chr(code), "")
    m = re.match(r"^(HIRAGANA|KATAKANA) LETTER (SMALL )?(\w+)$", name)
    if not m:
        continue
    sound = m.group(3)
    if sound == "N":
        table[code] = 0xC751  # the syllabic n, as 응
    elif m.group(2) and sound == "TU":
        table[code] = 0x3145  # the small tsu doubles the next consonant: the jamo ㅅ
    else:
        sound = {"SI": "SHI", "TI": "CHI", "TU": "TSU", "HU": "FU", "ZI": "JI", "DI": "JI", "DU": "ZU"}.get(sound, sound)
        table[code] = hangul(sound) or 0

with open(OUT, "wb") as f:
    f.write(struct.pack("<65536H", *table))
