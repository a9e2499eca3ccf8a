#!/usr/bin/env python3
"""Stand-in for reddit, which these machines can't reach: a small HTTP server on 127.0.0.1:80
that answers the app's feed listings, comments and images, all computed from a JSON data file.

    python3 stubs/reddit.py stubs/sample.json

Data file: {"SUBREDDIT": [post, ...]} in hot order; a post has id, title, author, score, ups,
downs, created_utc, image (an http URL of a .png or .jpg) and comments, each comment author,
body, created_utc, score and replies (a list of comments). stubs/hosts points www.reddit.com and
the image hosts at this machine.
"""
import json
import re
import struct
import sys
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

DATA = {}


def thumbnail(image):
    # the thumbnail sits beside the image, its name ending in "b": abc.png -> abcb.png
    return re.sub(r"(\.\w+)$", r"b\1", image)


def count_comments(comments):
    return sum(1 + count_comments(c.get("replies", [])) for c in comments)


def post_data(sub, post):
    return {"author": post["author"], "id": post["id"], "name": "t3_" + post["id"],
            "title": post["title"], "thumbnail": thumbnail(post["image"]), "url": post["image"],
            "permalink": "/r/%s/comments/%s/%s/" % (sub, post["id"], slug(post["title"])),
            "num_comments": count_comments(post.get("comments", [])),
            "created_utc": float(post["created_utc"]), "score": post["score"],
            "ups": post["ups"], "downs": post["downs"]}


def slug(title):
    return re.sub(r"[^a-z0-9]+", "_", title.lower()).strip("_")[:40]


def listing(children, after=None):
    return {"kind": "Listing", "data": {"children": children, "after": after, "before": None}}


def comment_listing(comments):
    return listing([{"kind": "t1", "data": {
        "author": c["author"], "body": c["body"], "created_utc": float(c["created_utc"]),
        "score": c["score"],
        "replies": comment_listing(c["replies"]) if c.get("replies") else ""}} for c in comments])


def feed(sub, order, query):
    posts = list(DATA[sub])
    if order == "new":
        posts.sort(key=lambda p: p["created_utc"], reverse=True)
    elif order == "top":
        posts.sort(key=lambda p: p["score"], reverse=True)
    after = query.get("after", [""])[0]
    if after:
        names = ["t3_" + p["id"] for p in posts]
        posts = posts[names.index(after) + 1:] if after in names else []
    limit = int(query.get("limit", ["25"])[0])
    page = posts[:limit]
    more = len(posts) > limit
    return listing([{"kind": "t3", "data": post_data(sub, p)} for p in page],
                   "t3_" + page[-1]["id"] if more else None)


def png(name, size):
    # one solid colour taken from the name, so each image tells itself apart
    colour = bytes(zlib.crc32(name.encode()).to_bytes(4, "big")[:3])
    row = b"\x00" + colour * size[0]

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(
            ">I", zlib.crc32(kind + data) & 0xffffffff)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size[0], size[1], 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * size[1])) + chunk(b"IEND", b""))


def answer(host, path, query):
    """Returns (content type, body), or None for a 404."""
    for sub, posts in DATA.items():
        for p in posts:
            for url, size in ((p["image"], (320, 240)), (thumbnail(p["image"]), (70, 70))):
                u = urlsplit(url)
                if u.hostname == host and u.path == path:
                    return "image/png", png(u.path, size)
    path = re.sub(r"/+", "/", path)
    m = re.fullmatch(r"/r/(\w+)/(?:(new|top)/)?\.json", path)
    if m and m.group(1) in DATA:
        return "application/json", json.dumps(feed(m.group(1), m.group(2), query)).encode()
    m = re.fullmatch(r"/r/(\w+)/comments/(\w+)/[^/]*/?\.json", path)
    if m and m.group(1) in DATA:
        for p in DATA[m.group(1)]:
            if p["id"] == m.group(2):
                body = [listing([{"kind": "t3", "data": post_data(m.group(1), p)}]),
                        comment_listing(p.get("comments", []))]
                return "application/json", json.dumps(body).encode()
    return None


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlsplit(self.path)
        host = (self.headers.get("Host") or "").split(":")[0]
        found = answer(host, url.path, parse_qs(url.query))
        if found is None:
            self.send_error(404)
            return
        self.send_response(200)
        self.send_header("Content-Type", found[0])
        self.send_header("Content-Length", str(len(found[1])))
        self.end_headers()
        self.wfile.write(found[1])


if __name__ == "__main__":
    with open(sys.argv[1]) as f:
        DATA = json.load(f)
    ThreadingHTTPServer(("127.0.0.1", 80), Handler).serve_forever()
