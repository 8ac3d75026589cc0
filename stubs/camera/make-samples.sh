#!/bin/sh
# Rebuilds stubs/camera/samples/ (the camera stand-ins' sample card) with Debian's ffmpeg and
# python3. Not run by the build; the generated files are kept in the repository.
# Usage, from the repository root:  sh stubs/camera/make-samples.sh
set -e
out=stubs/camera/samples
mkdir -p "$out/video/thumb" "$out/urgent/thumb" "$out/photo" "$out/voice"
tmp=$(mktemp -d)
trap 'rm -rf "$tmp"' EXIT

# gprmc.py START LAT LON HEADING SECONDS -> one $GPRMC sentence per second (speed 29.2 kn).
cat > "$tmp/gprmc.py" <<'EOF'
import math, sys
start, lat, lon, heading, seconds = sys.argv[1], float(sys.argv[2]), float(sys.argv[3]), float(sys.argv[4]), int(sys.argv[5])
date, hms = start.split('_')            # 20240101 120000
h, m, s = int(hms[0:2]), int(hms[2:4]), int(hms[4:6])
speed_kn = 29.2
step = speed_kn * 0.514444              # metres per second
def dm(value, digits):
    d = int(value)
    return '%0*d%07.4f' % (digits, d, (value - d) * 60)
for i in range(seconds):
    t = h * 3600 + m * 60 + s + i
    body = 'GPRMC,%02d%02d%02d.000,A,%s,N,%s,E,%.1f,%.1f,%s,,,A' % (
        t // 3600, t // 60 % 60, t % 60, dm(lat, 2), dm(lon, 3), speed_kn, heading,
        date[6:8] + date[4:6] + date[2:4])
    cs = 0
    for c in body:
        cs ^= ord(c)
    print('$%s*%02X' % (body, cs))
    lat += step * math.cos(math.radians(heading)) / 111320.0
    lon += step * math.sin(math.radians(heading)) / (111320.0 * math.cos(math.radians(lat)))
EOF

# srt.py: GPRMC lines -> a subtitle file with one cue per second.
cat > "$tmp/srt.py" <<'EOF'
import sys
for i, line in enumerate(open(sys.argv[1]).read().split()):
    print('%d\n00:00:%02d,000 --> 00:00:%02d,000\n%s\n' % (i + 1, i, i + 1, line))
EOF

# comment.py JPG SENTENCE: puts the sentence into the JPEG as a COM segment after SOI.
cat > "$tmp/comment.py" <<'EOF'
import sys
path, text = sys.argv[1], sys.argv[2].encode('ascii')
data = open(path, 'rb').read()
assert data[:2] == b'\xff\xd8'
seg = b'\xff\xfe' + (len(text) + 2).to_bytes(2, 'big') + text
open(path, 'wb').write(data[:2] + seg + data[2:])
EOF

# clip DIR NAME SOURCE LAT LON HEADING: a 3 s 320x180 H.264 MP4 whose GPS sentences are a
# mov_text track (so they sit in the file's bytes, as the app's downloader reads them), the same
# sentences in NAME.txt beside it, and its first frame in thumb/NAME.JPG.
clip() {
  dir=$1; name=$2; src=$3
  python3 "$tmp/gprmc.py" "${name%A}" "$4" "$5" "$6" 3 > "$out/$dir/$name.txt"
  python3 "$tmp/srt.py" "$out/$dir/$name.txt" > "$tmp/$name.srt"
  ffmpeg -v error -y -f lavfi -i "$src=size=320x180:rate=10:duration=3" -i "$tmp/$name.srt" \
    -map 0 -map 1 -c:v libx264 -preset veryslow -crf 26 -pix_fmt yuv420p -c:s mov_text \
    -metadata:s:s:0 handler_name=GPS -movflags +faststart "$out/$dir/$name.MP4"
  ffmpeg -v error -y -i "$out/$dir/$name.MP4" -frames:v 1 -q:v 8 "$out/$dir/thumb/$name.JPG"
}

clip video 20240101_120000A testsrc 31.230400 121.473700 45
clip video 20240101_120300A testsrc 31.241300 121.489200 60
clip video 20240102_083000A testsrc 31.198500 121.436800 300
clip urgent 20240101_120130A testsrc 31.236100 121.481500 45
clip urgent 20240102_083100A testsrc 31.201200 121.429900 300

# photo NAME SOURCE LAT LON: a 320x180 JPEG holding one GPRMC sentence (as a JPEG comment).
photo() {
  ffmpeg -v error -y -f lavfi -i "$2=size=320x180:rate=1:duration=1" -frames:v 1 -q:v 10 \
    "$out/photo/$1.JPG"
  python3 "$tmp/comment.py" "$out/photo/$1.JPG" "$(python3 "$tmp/gprmc.py" "${1%A}" "$3" "$4" 0 1)"
}
photo 20240101_120100A testsrc 31.237800 121.483100
photo 20240101_120400A smptebars 31.243900 121.494000
photo 20240102_083130A testsrc2 31.200100 121.431200

ffmpeg -v error -y -f lavfi -i "sine=frequency=440:duration=2" -c:a aac -b:a 16k -ar 16000 -ac 1 \
  "$out/voice/20240101_121000A.AAC"
du -sh "$out"
