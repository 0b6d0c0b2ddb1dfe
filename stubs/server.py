#!/usr/bin/env python3
"""Stand-in for the clinic's server, which cannot be had here (see README).

A small working replacement: it loads data.json from this folder at start, keeps it in
memory and answers the app's calls (common.DBA: form-encoded POST /<call>) from that data
and the request, changing it where a call changes something. GET /icon/<name> serves the
clinic icons in icons/. Every reply is {"ret": "OK", ...} or {"ret": "NG"}.

Usage: python3 stubs/server.py [port]   (default 8089, the port DBA and R.string.icon_url name)
"""
import datetime
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs

HERE = os.path.dirname(os.path.abspath(__file__))
SHOP_FIELDS = ("name", "zip", "address", "address2", "tel", "mail", "lat", "lon")

with open(os.path.join(HERE, "data.json"), encoding="utf-8") as f:
    DATA = json.load(f)


def user(p):
    return next((u for u in DATA["users"] if str(u["user_id"]) == p.get("user_id")), None)


def unread(clinic_id, u):
    return [n for n in DATA["news"] if n["clinic_id"] == clinic_id and n["news_id"] not in u["read"]]


def login_data(u):
    return {"user_id": u["user_id"], "mail": u["mail"], "pwd": u["pwd"], "badge_num": len(unread(1, u))}


def coming(clinic_id, user_id):
    """The clinic's slots from today on held by user_id (None: the open ones), in time order."""
    today = datetime.date.today().isoformat()
    return sorted((s for s in DATA["slots"] if s["clinic_id"] == clinic_id
                   and s["user_id"] == user_id and s["reserve_date"] >= today),
                  key=lambda s: (s["reserve_date"], s["reserve_time"]))


def slot_view(s):
    return {k: s[k] for k in ("slot_id", "reserve_date", "reserve_time", "shop_name")}


def clinic_groups(clinics, row):
    groups = {}
    for c in sorted(clinics, key=lambda c: (c["name_idx"], c["name_kana"])):
        groups.setdefault(c["name_idx"], []).append(row(c))
    return [groups[k] for k in sorted(groups)]


def call(name, p):
    """Answers one call; returns the reply's fields beside ret "OK", or None for NG."""
    cid = int(p.get("clinic_id", 0))
    u = user(p)
    if name == "login":
        u = next((u for u in DATA["users"] if u["mail"] == p.get("mail") and u["pwd"] == p.get("pwd")), None)
        if not u:
            return None
        u["regid"] = p.get("regid", "")
        return {"data": login_data(u)}
    if name == "registUser":
        if not p.get("mail") or not p.get("pwd") or any(x["mail"] == p["mail"] for x in DATA["users"]):
            return None
        u = {"user_id": max(x["user_id"] for x in DATA["users"]) + 1, "mail": p["mail"], "pwd": p["pwd"],
             "regid": p.get("regid", ""), "user_name": "", "medical_no": "", "clinics": [1], "read": []}
        DATA["users"].append(u)
        return {"data": login_data(u)}
    if name == "getAnnounce":
        msg = DATA["announce"].get(p.get("version", ""))
        return {"ret": "MSG", "data": msg} if msg else {}
    if name == "getAllClinic":
        return {"clinicList": [{"clinic_id": c["clinic_id"], "name": c["name"]} for c in DATA["clinics"]]}
    if name == "getEtcMenu":
        menu = sorted((m for m in DATA["menus"] if m["clinic_id"] == cid), key=lambda m: m["idx"])
        return {"data": menu}
    if name == "getShopList":
        return {"data": [{k: s.get(k, "") for k in SHOP_FIELDS} for s in DATA["shops"] if s["clinic_id"] == cid]}
    if name == "getOpenReserve":
        return {"data": [slot_view(s) for s in coming(cid, None)]}
    if not u:
        return None
    if name == "getNextReserve":
        nxt = (coming(cid, u["user_id"]) or [{"reserve_date": "", "reserve_time": "", "shop_name": ""}])[0]
        return {"data": {"user_name": u["user_name"], "medical_no": u["medical_no"], "reserve_date": nxt["reserve_date"],
                         "reserve_time": nxt["reserve_time"], "shop_name": nxt["shop_name"]}}
    if name == "getReserveList":
        return {"data": [slot_view(s) for s in coming(cid, u["user_id"])]}
    if name == "addReserve":
        s = next((s for s in coming(cid, None) if str(s["slot_id"]) == p.get("slot_id")), None)
        if not s:
            return None
        s["user_id"] = u["user_id"]
        return {}
    if name == "getBadge":
        return {"badge": str(len(unread(cid, u)))}
    if name == "getNewsAndClearBadge":
        news = sorted((n for n in DATA["news"] if n["clinic_id"] == cid),
                      key=lambda n: (n["news_date"], n["news_id"]), reverse=True)
        u["read"] += [n["news_id"] for n in news if n["news_id"] not in u["read"]]
        return {"data": [{k: v for k, v in n.items() if k != "clinic_id"} for n in news]}
    if name == "getAccount":
        days = {}
        for a in DATA["accounts"]:
            if a["clinic_id"] == cid and a["user_id"] == u["user_id"]:
                days.setdefault(a["account_date"], []).append(
                    {k: a[k] for k in ("account_id", "shop_name", "treatment")})
        return {"data": [{"account_date": d, "account_hist_data": days[d]} for d in sorted(days, reverse=True)]}
    if name == "getMyClinic":
        mine = [c for c in DATA["clinics"] if c["clinic_id"] in u["clinics"]]
        return {"data": clinic_groups(mine, lambda c: dict(c, badge=len(unread(c["clinic_id"], u))))}
    if name == "getAddSearchMyClinic":
        others = [c for c in DATA["clinics"] if c["clinic_id"] not in u["clinics"]]
        return {"data": clinic_groups(others, lambda c: dict(c, clinic_id=str(c["clinic_id"]), name_idx=str(c["name_idx"])))}
    if name == "addMyClinic":
        if cid in u["clinics"] or not any(c["clinic_id"] == cid for c in DATA["clinics"]):
            return None
        u["clinics"].append(cid)
        return {}
    if name == "delMyClinic":
        if cid not in u["clinics"]:
            return None
        u["clinics"].remove(cid)
        return {}
    if name == "updateMyData":
        if not p.get("mail") or any(x["mail"] == p["mail"] and x is not u for x in DATA["users"]):
            return None
        u["mail"] = p["mail"]
        u["pwd"] = p.get("pwd") or u["pwd"]
        return {}
    return None


class Handler(BaseHTTPRequestHandler):
    def send(self, body, ctype):
        self.send_response(200)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_POST(self):
        form = self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode("utf-8")
        p = {k: v[0] for k, v in parse_qs(form, keep_blank_values=True).items()}
        reply = call(self.path.strip("/"), p)
        reply = {"ret": "NG"} if reply is None else dict({"ret": "OK"}, **reply)
        self.send(json.dumps(reply, ensure_ascii=False).encode("utf-8"), "application/json; charset=utf-8")

    def do_GET(self):
        name = os.path.basename(self.path)
        path = os.path.join(HERE, "icons", name)
        if not self.path.startswith("/icon/") or not os.path.isfile(path):
            self.send_error(404)
            return
        with open(path, "rb") as f:
            self.send(f.read(), "image/png")

    def log_message(self, fmt, *args):
        sys.stderr.write("stub server: " + fmt % args + "\n")


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8089
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print("stub server on http://127.0.0.1:%d/" % port, flush=True)
    server.serve_forever()
