#!/usr/bin/env python3
"""STAND-IN for the Windows Probe server, which commands other machines and is not rebuilt here.

It plays only the server's part in a HyperV probe's connection check: it watches the share
(HyperV.SharePath) for touch files WindowsProbe_<ip>/TouchFiles/In/VERIFY_PROBE_<name>, reads that
probe's InitInfo/<name>/HyperVInfo.xml, and answers in TouchFiles/Out: VERIFY_PROBE_DONE_<name>
when the file is there and names at least one HyperV host, else VERIFY_PROBE_FAILED_<name>
holding the reason. It removes each touch file that it answered.

    python3 stubs/windows_probe_server.py /tmp/probe-share
"""
import glob
import os
import sys
import time
import xml.etree.ElementTree as ET

PREFIX = "VERIFY_PROBE_"


def answer(touch_file):
    base = os.path.dirname(os.path.dirname(os.path.dirname(touch_file)))
    name = os.path.basename(touch_file)[len(PREFIX):]
    info = os.path.join(base, "InitInfo", name, "HyperVInfo.xml")
    reason = None
    try:
        hosts = [e.text for e in ET.parse(info).getroot().iter("HyperVName") if (e.text or "").strip()]
        if not hosts:
            reason = "No HyperV host named in " + info
    except (OSError, ET.ParseError) as e:
        reason = "Unable to read " + info + ": " + str(e)
    out = os.path.join(base, "TouchFiles", "Out")
    os.makedirs(out, exist_ok=True)
    with open(os.path.join(out, ("VERIFY_PROBE_FAILED_" if reason else "VERIFY_PROBE_DONE_") + name), "w") as f:
        f.write(reason or "")
    os.remove(touch_file)
    print(name, "FAILED: " + reason if reason else "DONE", flush=True)


def main():
    share = sys.argv[1]
    print("Watching", share, flush=True)
    while True:
        for touch_file in glob.glob(os.path.join(share, "WindowsProbe_*", "TouchFiles", "In", PREFIX + "*")):
            answer(touch_file)
        time.sleep(1)


if __name__ == "__main__":
    main()
