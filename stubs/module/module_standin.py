#!/usr/bin/env python3
"""Stand-in for the home-automation modules, for tests and local runs (no real module here).

One process plays several modules, each on its own IP address, with real state: registers,
configuration, the names/icons block and the weekly table. It answers UDP discovery and 0x35
frames on port 6090, and 0x35 frames over TCP on port 5000 and on each module's external port.
The protocol is the one the app's code speaks (src/main/java: TCPClient and the screens).

Usage:
  module_standin.py --module ip=192.0.2.11,type=0x4820,name=WEBE0100000001,mac=02:00:00:00:00:11,
                    fw=1.20,addr=0x2A5,opt1=0x0800,opt2=0,password=admin,ext=8002,reg3=5 [--module ...]
Keys: ip, type, name, mac, fw (MAJOR.MINOR), addr, opt1..opt4, piano, stanza, password
(default admin), ext (default 8002), label, regN=value for any register N (default 0).
Numbers may be decimal or 0x-hex. Every frame received and every answer is logged to stdout.
"""
import argparse
import hashlib
import select
import signal
import socket
import sys
import threading
import time

UDP_PORT = 6090
TCP_PORT = 5000
PRE = 0x35
CMD_READ, CMD_WRITE, CMD_STATUS, CMD_EXT = 0x08, 0x09, 0x0A, 0x0C
# (inputs, outputs) per type code, as the app's Modulo counts them
IO_BY_TYPE = {0x4820: (5, 3), 0x4821: (2, 2), 0x4822: (2, 2), 0x4823: (3, 2), 0x4818: (6, 5)}
LEN_NAME, LEN_ADDR, LEN_FUN = 30, 50, 15
NAMES_LEN = 166    # 'i' frames, both directions
TABLE_LEN = 84     # weekly table bytes
ICO_SENSOR, ICO_ONOFF, ICO_SUN = 63, 31, 58   # ids from the app's icon table

_log_lock = threading.Lock()


def log(msg):
    with _log_lock:
        sys.stdout.write("%s %s\n" % (time.strftime("%H:%M:%S"), msg))
        sys.stdout.flush()


def hexs(b):
    return " ".join("%02x" % x for x in b)


def cks(b):
    return sum(b) & 0xFF


def num(s):
    return int(s, 0)


def text_field(s, size):
    b = s.encode("latin-1")[:size]
    return bytearray(b + bytes(size - len(b)))


def frame_length(buf):
    """Length of the frame starting at buf[0] (0x35), from its header; None if the header is
    not complete yet, 0 if it is no frame the stand-in knows."""
    if len(buf) < 3:
        return None
    cmd = buf[2] & 0x0F
    if cmd == CMD_READ:
        return 5
    if cmd == CMD_WRITE:
        return 7
    if cmd == CMD_STATUS:
        return 4
    if cmd != CMD_EXT:
        return 0
    if len(buf) < 5:
        return None
    sub, ext = buf[3], buf[4]
    if sub == 12 and ext == 0xFF:
        return 32                     # login
    if ext in (ord('L'), ord('T'), ord('I')):
        return 6                      # reads
    if ext == ord('i'):
        return NAMES_LEN if sub == ord('O') else 6
    if ext == ord('t'):
        return 5 + TABLE_LEN + 1      # table write
    if ext == 0x43 and sub == 10:
        return 28                     # configuration write
    if sub == 1 and ext == 0x21:
        return 10                     # restart
    return 0


def split_frames(buf):
    """Takes whole frames off the front of buf (a bytearray, changed in place); skips bytes
    that do not start a frame with a good checksum. Returns the frames found."""
    out = []
    while buf:
        if buf[0] != PRE:
            j = buf.find(bytes([PRE]))
            dropped = len(buf) if j < 0 else j
            log("   skipped %d byte(s): %s" % (dropped, hexs(buf[:dropped])))
            del buf[:dropped]
            continue
        n = frame_length(buf)
        if n is None or (n and len(buf) < n):
            break                                  # wait for the rest
        if n == 0 or cks(buf[:n - 1]) != buf[n - 1]:
            log("   skipped 1 byte (no frame here): %s" % hexs(buf[:8]))
            del buf[:1]
            continue
        out.append(bytes(buf[:n]))
        del buf[:n]
    return out


class Module:
    def __init__(self, spec):
        kv = {}
        for part in spec.split(","):
            if part.strip():
                k, _, v = part.partition("=")
                kv[k.strip().lower()] = v.strip()
        self.ip = kv["ip"]
        self.type = num(kv["type"])
        self.name = kv.get("name", "MODULE0000000000")
        self.label = kv.get("label", self.name)
        self.mac = bytes(int(x, 16) for x in kv.get("mac", "02:00:00:00:00:00").split(":"))
        major, _, minor = kv.get("fw", "1.0").partition(".")
        self.fw = (int(major), int(minor or 0))
        self.address = num(kv.get("addr", "0")) & 0xFFF
        self.password = kv.get("password", "admin")
        self.ext = num(kv.get("ext", "8002"))
        self.serial = self.name[-10:]                     # what the app keeps as serial number
        self.opt = {k: num(kv.get("opt%d" % k, "0")) & 0xFFFF for k in (1, 2, 3, 4)}
        self.piano = num(kv.get("piano", "0")) & 0xFFFF
        self.stanza = num(kv.get("stanza", "0")) & 0xFFFF
        self.regs = {}
        for k, v in kv.items():
            if k.startswith("reg"):
                self.regs[int(k[3:])] = num(v) & 0xFFFF
        self.restarts = 0
        self.lock = threading.Lock()
        # names/icons block
        n_in, n_out = IO_BY_TYPE.get(self.type, (6, 6))
        self.num_fun = n_in + n_out
        self.mod_name = text_field(self.name, LEN_NAME)
        self.addr_text = text_field("", LEN_ADDR)
        self.icons = [ICO_SENSOR] * n_in + [ICO_ONOFF] * n_out
        self.extra_icon = ICO_SUN
        self.fun_names = [text_field("IN%d" % i, LEN_FUN) for i in range(n_in)] + \
                         [text_field("OUT%d" % i, LEN_FUN) for i in range(n_out)]
        self.extra_name = text_field("Temperatura", LEN_FUN)
        self.table = bytearray(TABLE_LEN)
        # the app asks for a login at firmware >= 1.39 (read as MAJOR.MINOR) or on type 0x4822
        self.needs_login = float("%d.%d" % self.fw) >= 1.39 or self.type == 0x4822

    def hdr(self, cmd):
        return bytearray([PRE, self.address & 0xFF, ((self.address >> 4) & 0xF0) | cmd])

    @staticmethod
    def done(b):
        b.append(cks(b))
        return bytes(b)

    def serial_parts(self):
        try:
            return int(self.serial[:-9]) & 0xFF, int(self.serial[-9:])
        except ValueError:
            return None, None

    # ---- discovery -------------------------------------------------------------------------
    def discovery_reply(self):
        r = bytearray(27)
        r[0:3] = b"\xfeT\x02"
        r[3:5] = self.type.to_bytes(2, "big")
        r[9:15] = self.mac
        r[15], r[16] = self.fw[0] & 0xFF, self.fw[1] & 0xFF
        with self.lock:
            r[17:19] = self.address.to_bytes(2, "big")
            r[19:21] = self.opt[1].to_bytes(2, "big")
            r[21:23] = self.opt[2].to_bytes(2, "big")
        r += self.name.encode("latin-1")[:72] + b"\x00"
        return bytes(r)

    # ---- frames ----------------------------------------------------------------------------
    def for_me(self, f):
        return f[1] | ((f[2] & 0xF0) << 4) == self.address

    def check_login(self, f):
        first, last9 = self.serial_parts()
        sha = hashlib.sha1(self.password.encode("latin-1")).digest()
        return (first is not None and f[5:25] == sha and f[26] == first
                and int.from_bytes(f[27:31], "big") == last9)

    def handle(self, f, session):
        """Handles one frame addressed to this module (checksum already good). session is a
        dict with 'logged' (TCP) or None (UDP, no login). Returns the answer or None."""
        cmd = f[2] & 0x0F
        if cmd == CMD_EXT and f[3] == 12 and f[4] == 0xFF:
            if not self.check_login(f):
                log("   %s: login refused" % self.label)
                return None
            if session is not None:
                session["logged"] = True
            b = self.hdr(CMD_EXT)
            b += bytes([0, 0xFF])
            return self.done(b)
        if session is not None and self.needs_login and not session["logged"]:
            log("   %s: not logged in, ignored" % self.label)
            return None
        with self.lock:
            if cmd == CMD_READ:
                return self.reg_frame(f[3])
            if cmd == CMD_WRITE:
                self.regs[f[3]] = (f[4] << 8) | f[5]
                return self.reg_frame(f[3])
            if cmd == CMD_STATUS:
                return self.reg_frame(3)
            return self.handle_ext(f)

    def reg_frame(self, r):
        b = self.hdr(CMD_WRITE)
        b += bytes([r]) + self.regs.get(r, 0).to_bytes(2, "big")
        return self.done(b)

    def handle_ext(self, f):
        sub, ext = f[3], f[4]
        if ext == ord('L'):
            return self.config_frame()
        if ext == 0x43 and sub == 10:
            _, last9 = self.serial_parts()
            if int.from_bytes(f[5:9], "big") != last9:
                log("   %s: configuration for another serial, ignored" % self.label)
                return None
            self.opt[3] = int.from_bytes(f[11:13], "big")
            self.opt[1] = int.from_bytes(f[13:15], "big")
            self.piano = int.from_bytes(f[15:17], "big")
            self.stanza = int.from_bytes(f[17:19], "big")
            self.opt[2] = int.from_bytes(f[19:21], "big")
            self.opt[4] = int.from_bytes(f[25:27], "big")
            log("   %s: configuration stored opt1=0x%04x opt2=0x%04x opt3=0x%04x opt4=0x%04x "
                "piano=%d stanza=%d" % (self.label, self.opt[1], self.opt[2], self.opt[3],
                                        self.opt[4], self.piano, self.stanza))
            return None
        if sub == 1 and ext == 0x21:
            self.restarts += 1
            log("   %s: restart #%d (state kept)" % (self.label, self.restarts))
            return None
        if ext == ord('I') or (ext == ord('i') and sub != ord('O')):
            return self.names_frame()
        if ext == ord('i'):
            self.store_names(f)
            log("   %s: names/icons stored" % self.label)
            return None
        if ext == ord('T'):
            b = self.hdr(CMD_EXT)
            b += bytes([0, ord('t')]) + self.table
            return self.done(b)
        if ext == ord('t'):
            self.table[:] = f[5:5 + TABLE_LEN]
            log("   %s: weekly table stored" % self.label)
            return None
        return None

    def config_frame(self):
        _, last9 = self.serial_parts()
        b = self.hdr(CMD_EXT)
        b += bytes([0, ord('l')])
        b += (last9 or 0).to_bytes(4, "big") + bytes(2)
        for v in (self.opt[3], self.opt[1], self.piano, self.stanza, self.opt[2], self.type,
                  self.address, self.opt[4]):
            b += v.to_bytes(2, "big")
        return self.done(b)                               # 28 bytes

    # Reader layout (what the app parses): icons at 85, for 0x4821 one more icon byte, then
    # 15 bytes per function name, then for 0x4821 the extra name. Writer layout: the same without
    # the extra icon byte, the extra name 60 bytes after the icons. Whatever would fall on or
    # past the checksum byte is left out (types with more than 4 functions).
    def names_frame(self):
        b = bytearray(NAMES_LEN - 1)
        b[0:5] = self.hdr(CMD_EXT) + bytes([0, ord('i')])
        b[5:35] = self.mod_name
        b[35:85] = self.addr_text
        pos = 85
        for ico in self.icons:
            b[pos] = ico
            pos += 1
        if self.type == 0x4821:
            b[pos] = self.extra_icon
            pos += 1
        names_at = pos
        for i, nm in enumerate(self.fun_names):
            self.put(b, names_at + i * LEN_FUN, nm)
        if self.type == 0x4821:
            self.put(b, names_at + 60, self.extra_name)
        return self.done(b)

    @staticmethod
    def put(b, at, data):
        room = max(0, min(len(data), len(b) - at))
        b[at:at + room] = data[:room]

    def store_names(self, f):
        end = NAMES_LEN - 1
        self.mod_name = bytearray(f[5:35])
        self.addr_text = bytearray(f[35:85])
        self.icons = list(f[85:85 + self.num_fun])
        names_at = 85 + self.num_fun
        for i in range(self.num_fun):
            at = names_at + i * LEN_FUN
            part = f[at:min(at + LEN_FUN, end)] if at < end else b""
            self.fun_names[i][:len(part)] = part
        if self.type == 0x4821:
            self.extra_name = bytearray(f[names_at + 60:names_at + 60 + LEN_FUN])


class StandIn:
    def __init__(self, modules):
        self.modules = modules
        self.stop = threading.Event()
        self.udp_any = None
        self.udp_mod = {}          # socket -> module
        self.listeners = {}        # socket -> (module, port)

    def start(self):
        s = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
        s.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
        s.setsockopt(socket.SOL_SOCKET, socket.SO_BROADCAST, 1)
        s.bind(("0.0.0.0", UDP_PORT))
        self.udp_any = s
        for m in self.modules:
            u = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
            u.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
            u.bind((m.ip, UDP_PORT))
            self.udp_mod[u] = m
            for port in sorted({TCP_PORT, m.ext}):
                t = socket.socket(socket.AF_INET, socket.SOCK_STREAM)
                t.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
                t.bind((m.ip, port))
                t.listen(16)
                self.listeners[t] = (m, port)
            log("module %s: %s type 0x%04x addr 0x%03x fw %d.%d serial %s login %s tcp %s"
                % (m.label, m.ip, m.type, m.address, m.fw[0], m.fw[1], m.serial,
                   "yes" if m.needs_login else "no", sorted({TCP_PORT, m.ext})))
        log("ready")

    def run(self):
        socks = [self.udp_any] + list(self.udp_mod) + list(self.listeners)
        while not self.stop.is_set():
            try:
                ready, _, _ = select.select(socks, [], [], 0.5)
            except OSError:
                break
            for s in ready:
                if s in self.listeners:
                    self.accept(s)
                else:
                    self.on_udp(s)

    def close(self):
        for s in [self.udp_any] + list(self.udp_mod) + list(self.listeners):
            if s is not None:
                s.close()

    # ---- UDP -------------------------------------------------------------------------------
    def send_from(self, m, data, dest):
        sock = next(u for u, mm in self.udp_mod.items() if mm is m)
        sock.sendto(data, dest)
        log("%s udp -> %s:%d %s" % (m.label, dest[0], dest[1], hexs(data)))

    def on_udp(self, s):
        try:
            data, src = s.recvfrom(2048)
        except OSError:
            return
        own = self.udp_mod.get(s)
        where = own.ip if own else "broadcast/any"
        log("udp %s <- %s:%d %s" % (where, src[0], src[1], hexs(data)))
        if data[:4] == b"\xff\x04\x02\xfb":
            for m in (self.modules if own is None else [own]):
                self.send_from(m, m.discovery_reply(), (src[0], UDP_PORT))
            return
        buf = bytearray(data)
        for f in split_frames(buf):
            for m in (self.modules if own is None else [own]):
                if m.for_me(f):
                    answer = m.handle(f, None)
                    if answer:
                        self.send_from(m, answer, src)

    # ---- TCP -------------------------------------------------------------------------------
    def accept(self, ls):
        m, port = self.listeners[ls]
        try:
            conn, peer = ls.accept()
        except OSError:
            return
        conn.setsockopt(socket.IPPROTO_TCP, socket.TCP_NODELAY, 1)
        threading.Thread(target=self.serve, args=(m, port, conn, peer), daemon=True).start()

    def serve(self, m, port, conn, peer):
        tag = "%s tcp %s:%d [%s:%d]" % (m.label, m.ip, port, peer[0], peer[1])
        log("%s connected" % tag)
        session = {"logged": False}
        buf = bytearray()
        conn.settimeout(0.5)
        try:
            while not self.stop.is_set():
                try:
                    data = conn.recv(4096)
                except socket.timeout:
                    continue
                if not data:
                    break
                buf += data
                for f in split_frames(buf):
                    log("%s <- %s" % (tag, hexs(f)))
                    if not m.for_me(f):
                        log("   for address 0x%03x, not this module: ignored"
                            % (f[1] | ((f[2] & 0xF0) << 4)))
                        continue
                    answer = m.handle(f, session)
                    if answer:
                        try:
                            conn.sendall(answer)
                            log("%s -> %s" % (tag, hexs(answer)))
                        except OSError as e:
                            # the app may close first; the frames it sent are still carried out
                            log("%s answer not sent: %s" % (tag, e))
        except OSError as e:
            log("%s error %s" % (tag, e))
        finally:
            conn.close()
            log("%s closed" % tag)


def main():
    ap = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    ap.add_argument("--module", action="append", required=True, metavar="KEY=VALUE,...")
    args = ap.parse_args()
    try:
        modules = [Module(spec) for spec in args.module]
    except (KeyError, ValueError) as e:
        ap.error("bad --module value (%s: %s)" % (type(e).__name__, e))
    standin = StandIn(modules)

    def on_term(signum, _frame):
        log("signal %d: stopping" % signum)
        standin.stop.set()

    signal.signal(signal.SIGTERM, on_term)
    signal.signal(signal.SIGINT, on_term)
    standin.start()
    try:
        standin.run()
    finally:
        standin.close()
        log("stopped")


if __name__ == "__main__":
    main()
