"""Stand-in for the outside worker program's `sylero.product_frame_review` module.

002_sylero's ProductFrameRunner runs `python -m sylero.product_frame_review`, writes one JSON request
on stdin ({source, source_hash, duration_ms, cache_root, label, candidates: [{id, parts: [[start_ms,
end_ms], ...]}]}) and reads one JSON reply on stdout: {model_id, rows} or {error_code}. The real module
ranks frames with a visual model, which this machine cannot have. This stand-in samples frames inside
each candidate's parts with ffmpeg (as 8-bit grayscale PGM), scores each frame by its sharpness
(mean squared Laplacian) and contrast (standard deviation of the pixels), and ranks the candidates by
their best frame. Python standard library only; the label is echoed, not understood.
"""
import json
import math
import shutil
import subprocess
import sys

MODEL_ID = "stand-in-frame-sharpness-v1"
SAMPLES_PER_PART = 3
WIDTH = 160


def grab(source, at_ms):
    """Returns (width, height, pixels) of the grayscale frame at at_ms, or None."""
    done = subprocess.run(
        ["ffmpeg", "-v", "error", "-ss", "%.3f" % (at_ms / 1000), "-i", source, "-frames:v", "1",
         "-vf", "scale=%d:-2,format=gray" % WIDTH, "-f", "image2pipe", "-vcodec", "pgm", "-"],
        stdin=subprocess.DEVNULL, stdout=subprocess.PIPE, stderr=subprocess.DEVNULL, timeout=30)
    data = done.stdout
    if done.returncode != 0 or not data.startswith(b"P5"):
        return None
    fields, index = [], 2
    while len(fields) < 3:  # width, height, maxval, separated by whitespace (no comments from ffmpeg)
        while data[index:index + 1].isspace():
            index += 1
        start = index
        while not data[index:index + 1].isspace():
            index += 1
        fields.append(int(data[start:index]))
    width, height, _ = fields
    pixels = data[index + 1:index + 1 + width * height]
    return (width, height, pixels) if len(pixels) == width * height else None


def score(frame):
    width, height, pixels = frame
    count = width * height
    mean = sum(pixels) / count
    contrast = math.sqrt(sum((p - mean) ** 2 for p in pixels) / count)
    energy, inner = 0, 0
    for y in range(1, height - 1):
        row = y * width
        for x in range(1, width - 1):
            i = row + x
            lap = pixels[i - 1] + pixels[i + 1] + pixels[i - width] + pixels[i + width] - 4 * pixels[i]
            energy += lap * lap
            inner += 1
    sharpness = energy / inner if inner else 0.0
    return sharpness, contrast


def main():
    request = json.load(sys.stdin)
    if shutil.which("ffmpeg") is None:
        return {"error_code": "PRODUCT_FRAME_MODEL_UNAVAILABLE"}
    duration = int(request["duration_ms"])
    rows = []
    for candidate in request["candidates"]:
        best = None
        for start, end in candidate["parts"]:
            for k in range(SAMPLES_PER_PART):
                at = min(start + (end - start) * (2 * k + 1) // (2 * SAMPLES_PER_PART), duration - 1)
                frame = grab(request["source"], at)
                if frame is None:
                    continue
                sharpness, contrast = score(frame)
                value = round(math.log1p(sharpness) * (1 + contrast / 128), 6)
                if best is None or value > best["score"]:
                    best = {"candidate_id": candidate["id"], "frame_ms": at, "score": value,
                            "sharpness": round(sharpness, 3), "contrast": round(contrast, 3)}
        if best is None:
            return {"error_code": "PRODUCT_FRAME_SOURCE_UNREADABLE"}
        rows.append(best)
    rows.sort(key=lambda row: (-row["score"], row["candidate_id"]))
    for rank, row in enumerate(rows, 1):
        row["rank"] = rank
        row["label"] = request["label"]
    return {"model_id": MODEL_ID, "rows": rows}


if __name__ == "__main__":
    json.dump(main(), sys.stdout)
