"""Stand-in for the outside worker program's `sylero.caption_frame_preview` module.

002_sylero's CaptionFramePreview runs `python -m sylero.caption_frame_preview` in an empty working
directory and writes one JSON request on stdin: {spec, spec_hash, storage_root, at_ms}, where spec is
the frozen caption render spec (input_media, captions, font, style_preset, output, ...). The module
must leave `preview.jpg` in its working directory and exit 0; for caption input it cannot draw it
prints one error code on stdout and exits non-zero. The real renderer burns the captions in with its
own ASS pipeline. This stand-in checks the clean clip and cue file against their SHA-256 values, takes
the clip's frame at at_ms with ffmpeg, fits it onto the output canvas and draws the cue shown at that
time with ffmpeg's drawtext and the pinned font file. Python standard library and ffmpeg only.
"""
import hashlib
import json
import os
import subprocess
import sys


def fail(code):
    print(code)
    sys.exit(2)


def stored(root, key, sha256, code="CAPTION_RENDER_SOURCE_HASH_MISMATCH"):
    """Returns the path of root/key after checking that its bytes hash to sha256."""
    path = os.path.realpath(os.path.join(root, key))
    if not path.startswith(os.path.realpath(root) + os.sep) or not os.path.isfile(path):
        sys.exit(1)
    digest = hashlib.sha256()
    with open(path, "rb") as data:
        for block in iter(lambda: data.read(1 << 20), b""):
            digest.update(block)
    if digest.hexdigest() != sha256:
        fail(code) if code else sys.exit(1)
    return path


def main():
    request = json.load(sys.stdin)
    spec, root, at_ms = request["spec"], request["storage_root"], int(request["at_ms"])
    media, captions, font = spec["input_media"], spec["captions"], spec["font"]
    clip = stored(root, media["key"], media["sha256"])
    with open(stored(root, captions["cues_key"], captions["cues_sha256"]), encoding="utf-8") as data:
        cues = json.load(data)["cues"]
    width, height = spec["output"]["width"], spec["output"]["height"]
    video_filter = ("scale=%d:%d:force_original_aspect_ratio=decrease,pad=%d:%d:(ow-iw)/2:(oh-ih)/2"
                    % (width, height, width, height))
    shown = [cue["text"] for cue in cues if cue["start_ms"] <= at_ms < cue["end_ms"]]
    if shown:
        with open("cue.txt", "w", encoding="utf-8") as text:
            text.write(shown[0])
        box = ":box=1:boxcolor=black@0.6:boxborderw=12" if spec["style_preset"] == "boxed" else ":borderw=3"
        video_filter += (",drawtext=fontfile='%s':textfile=cue.txt:fontcolor=white:fontsize=%d"
                         ":x=(w-text_w)/2:y=h-text_h-h/12%s"
                         % (stored(root, font["key"], font["sha256"], None), max(16, height // 18), box))
    done = subprocess.run(
        ["ffmpeg", "-v", "error", "-y", "-ss", "%.3f" % (at_ms / 1000), "-i", clip, "-frames:v", "1",
         "-vf", video_filter, "-q:v", "3", "preview.jpg"],
        stdin=subprocess.DEVNULL, stdout=subprocess.DEVNULL, stderr=subprocess.DEVNULL, timeout=40)
    if done.returncode != 0 or not os.path.isfile("preview.jpg"):
        sys.exit(1)


if __name__ == "__main__":
    main()
