# Stand-in for the app's listings service: the hosts named in the app's code (app.example,
# listings-api.example, listings.example, api.homelistings.example, service.example, api.example
# and the image hosts). It exists for the tests and the start command; it is NOT the real service.
# The app reaches it as an HTTP proxy (Java's http.proxyHost/http.proxyPort), so each request line
# carries the full URL; a plain path is routed by its Host header. Every answer is worked out from
# stubs/data.json; posted contacts are kept in memory only.
# Usage: python3 stubs/server.py [--port N] [--version V]   (prints "listening on PORT" once ready)
import argparse
import json
import os
import signal
import sys
import threading
import unicodedata
from html import escape
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
TITLES = ["Population by Age Group", "Population Growth/Projection", "Education", "Marital Status", "Languages",
          "Household income", "Children at Home", "Ownership", "Construction Date", "Occupations"]
API = {("app.example", "/api/index.php"), ("app.example", "/api/"), ("listings-api.example", "/api/"),
       ("listings.example", "/api/"), ("api.homelistings.example", "/api/"), ("service.example", "/api/"),
       ("api.example", "/api/")}
APK_URL = "http://files.example/download/update.apk"
ROW = ("info_id", "Latitude", "Longitude", "Address", "Photo", "MlsNumber", "Price", "Bedrooms", "BathroomTotal",
       "SizeInterior")


class Fail(Exception):
    def __init__(self, status, code, msg):
        super().__init__(msg)
        self.status, self.body = status, {"error": code, "msg": msg}


def fold(text):
    """Lower case without accents, for matching and sorting names and addresses."""
    return "".join(c for c in unicodedata.normalize("NFKD", text) if not unicodedata.combining(c)).casefold()


class Data:
    def __init__(self, path):
        with open(path, encoding="utf-8") as f:
            d = json.load(f)
        self.spots, self.listings, self.demographics = d["spots"], d["listings"], d["demographics"]
        self.orgs = {o["OrganizationID"]: o for o in d["organizations"]}
        self.brokers = {b["IndividualID"]: b for b in d["brokers"]}
        self.by_id = {l["info_id"]: l for l in self.listings}
        self.images = {p for l in self.listings for p in l["photos"]}
        self.images |= {x["Logo"] for x in list(self.orgs.values()) + list(self.brokers.values())}
        self.websites = {}
        for o in self.orgs.values():
            for w in o["Websites"]:
                u = urlsplit(w["Website"])
                self.websites[(u.hostname, u.path)] = o
        self.contacts, self.lock = [], threading.Lock()


def number(form, key, cast=int):
    value = form.get(key, "")
    if value == "":
        return None
    try:
        return cast(value)
    except ValueError:
        raise Fail(400, 10004, "bad %s: %s" % (key, value))


def page(items, form):
    pages, size = max(number(form, "pages") or 1, 1), max(number(form, "page_size") or 20, 1)
    return items[(pages - 1) * size:pages * size]


def row(l):
    r = {k: l[k] for k in ROW if k in l and k != "Photo"}
    r["Photo"] = l["photos"][0]
    return r


def count_matches(value, wanted):
    # 1-5 mean exactly that many; 6-10 mean (wanted - 5) or more, as the app's number picker labels them
    if not 1 <= wanted <= 10:
        raise Fail(400, 10004, "bad count: %d" % wanted)
    return int(value) == wanted if wanted <= 5 else int(value) >= wanted - 5


def listing_page(data, form, keep):
    items = [l for l in data.listings if keep(l)]
    price_type, lo, hi = number(form, "price_type"), number(form, "price_min", float), number(form, "price_max", float)
    beds, baths = number(form, "beds_number"), number(form, "baths_number")
    keyword, kind = fold(form.get("keyword", "")), form.get("Type", "")
    start, end = number(form, "start_time"), number(form, "end_time")
    items = [l for l in items
             if (price_type is None or l["price_type"] == price_type)
             and (keyword in fold(l["Address"]) or keyword in fold(l["MlsNumber"]))
             and (kind in ("", "1", "3") or l["Type"] == kind)
             and (lo is None or float(l["Price"]) >= lo) and (hi is None or float(l["Price"]) <= hi)
             and (beds is None or count_matches(l["Bedrooms"], beds))
             and (baths is None or count_matches(l["BathroomTotal"], baths))
             and (start is None or int(l["updated"]) >= start) and (end is None or int(l["updated"]) <= end)]
    # sort_order names the field; update_time is the only one the data has, so every value sorts by it
    items.sort(key=lambda l: (l["updated"], l["info_id"]), reverse=form.get("sort_by", "1") != "-1")
    return {"data": [row(l) for l in page(items, form)], "data_count": len(items)}


def agent(data, b):
    a = {k: b[k] for k in ("IndividualID", "Position", "Logo", "Phones")}
    a["Name"] = b["FirstName"] + " " + b["LastName"]
    a["Organization"] = data.orgs[b["OrganizationID"]]
    return a


def details(data, form):
    l = data.by_id.get(form.get("info_id", ""))
    if l is None:
        raise Fail(404, 10002, "房源不存在")
    building = {k: l[k] for k in ("Bedrooms", "BathroomTotal", "SizeInterior") if k in l}
    features = [{"Property Type": l["Type"]}, {"Building Type": l["BuildingType"]}, {"Storeys": l["Storeys"]}]
    tables = data.demographics[l["demographics"]]
    charts = [{t: json.dumps(tables[t], ensure_ascii=False)} for t in TITLES]
    return {"data": {"address": l["Address"], "photo": {"list": l["photos"]},
                     "Monthly_price": l["Price"], "Building": building,
                     "MlsNumber": l["MlsNumber"], "Description": l["Description"],
                     "Individual": [agent(data, data.brokers[i]) for i in l["agents"]],
                     "Feaures_arr_str": json.dumps(features, ensure_ascii=False),
                     "m_property_dtl_data_tbl": json.dumps(charts, ensure_ascii=False)}}


def save_contact(data, form):
    name, tel = form.get("user_name", "").strip(), form.get("tel", "").strip()
    if not name:
        raise Fail(200, 10001, "请填写您的姓名")
    if not tel:
        raise Fail(200, 10001, "请填写您的电话")
    with data.lock:
        data.contacts.append({"user_name": name, "tel": tel})
    return {"error": 10000}


def individuals(data, form):
    first, last, org = (fold(form.get(k, "")) for k in ("FirstName", "LastName", "Organization"))
    found = [b for b in data.brokers.values()
             if first in fold(b["FirstName"]) and last in fold(b["LastName"])
             and org in fold(data.orgs[b["OrganizationID"]]["Name"])]
    found.sort(key=lambda b: (fold(b["FirstName"]), fold(b["LastName"]), b["IndividualID"]))
    return {"data": [agent(data, b) for b in page(found, form)], "data_count": len(found)}


def agent_listings(data, form):
    who, org = form.get("IndividualID", ""), form.get("OrganizationID", "")
    broker = data.brokers.get(who)
    in_org = broker is not None and broker["OrganizationID"] == org
    return listing_page(data, {k: form[k] for k in ("pages", "page_size", "sort_by") if k in form},
                        lambda l: in_org and who in l["agents"])


ACTIONS = {
    "Android_version": lambda data, form: {"version": data.version, "apk_url": APK_URL},
    "List": lambda data, form: listing_page(data, form, lambda l: True),
    "key_LL_List": lambda data, form: listing_page(data, form, lambda l: l["LL_key"] == form.get("LL_key")),
    "Details": details,
    "save_contact": save_contact,
    "Individual": individuals,
    "Individual_Organization_list": agent_listings,
}


def html(title, body):
    return ('<!DOCTYPE html><html><head><meta charset="utf-8"><meta name="viewport" content="width=device-width">'
            '<title>%s</title></head><body><h3>%s</h3>%s</body></html>' % (escape(title), escape(title), body))


def map_page(data, title):
    items = []
    for key, s in data.spots.items():
        n = sum(1 for l in data.listings if l["LL_key"] == key)
        items.append('<li><button onclick="myObj.funFromAndroid(\'%s\')">%s (%d)</button> %.4f, %.4f</li>'
                     % (escape(key), escape(s["name"]), n, s["Latitude"], s["Longitude"]))
    return html(title, "<ul>%s</ul>" % "".join(items))


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    data = None

    def target(self):
        u = urlsplit(self.path)
        host = u.hostname if u.scheme else (self.headers.get("Host") or "").split(":")[0]
        return (host or "").lower(), u.path, u.query

    def send(self, status, body, ctype):
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def send_json(self, status, obj):
        self.send(status, json.dumps(obj, ensure_ascii=False).encode("utf-8"), "application/json; charset=utf-8")

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        host, path, _ = self.target()
        if (host, path) not in API:
            return self.send_json(404, {"error": 10404, "msg": "no such service: %s%s" % (host, path)})
        try:
            form = {k: v[0] for k, v in parse_qs(body.decode("utf-8"), keep_blank_values=True).items()}
            name = form.get("action") or form.get("act") or ""
            if name not in ACTIONS:
                raise Fail(400, 10003, "unknown action: %s" % name)
            self.send_json(200, ACTIONS[name](self.data, form))
        except UnicodeDecodeError:
            self.send_json(400, {"error": 10004, "msg": "body is not UTF-8"})
        except Fail as e:
            self.send_json(e.status, e.body)

    def do_GET(self):
        host, path, query = self.target()
        data, page_html = self.data, None
        if (host, path) == ("api.example", "/api//map.php"):
            page_html = map_page(data, "Listings map")
        elif (host, path) == ("listings.example", "/api/map.php"):
            page_html = map_page(data, "Choose an area")
        elif (host, path) == ("api.homelistings.example", "/api/map.php"):
            q = {k: v[0] for k, v in parse_qs(query).items()}
            l = data.by_id.get(q.get("info_id", "")) if q.get("action") == "info" else None
            if l is not None:
                spot = data.spots[l["LL_key"]]["name"]
                page_html = html(l["Address"], "<p>%s</p><p>%.5f, %.5f</p>"
                                 % (escape(spot), l["Latitude"], l["Longitude"]))
        elif (host, path) in data.websites:
            o = data.websites[(host, path)]
            page_html = html(o["Name"], "<p>%s</p>" % escape(o["Address"]["AddressText"]))
        elif (host, path) == ("files.example", "/download/update.apk"):
            with open(os.path.join(HERE, "update.apk"), "rb") as f:
                return self.send(200, f.read(), "application/vnd.android.package-archive")
        elif unquote(path).lstrip("/") in data.images:
            with open(os.path.join(HERE, "placeholder.png"), "rb") as f:
                return self.send(200, f.read(), "image/png")
        if page_html is None:
            return self.send(404, b"not found\n", "text/plain; charset=utf-8")
        self.send(200, page_html.encode("utf-8"), "text/html; charset=utf-8")


def main():
    parser = argparse.ArgumentParser(description="Stand-in for the app's listings service (not the real one).")
    parser.add_argument("--port", type=int, default=0, help="port on 127.0.0.1; 0 picks a free one")
    parser.add_argument("--version", type=int, default=1, help="version the Android_version answer offers")
    args = parser.parse_args()
    Handler.data = Data(os.path.join(HERE, "data.json"))
    Handler.data.version = args.version
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.daemon_threads = True
    signal.signal(signal.SIGTERM, lambda signum, frame: sys.exit(0))
    print("listening on %d" % server.server_address[1], flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()


if __name__ == "__main__":
    main()
