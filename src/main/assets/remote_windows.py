# Pocket Agent: Windows helpers, prepended to remote_setup.py when the server runs Windows.
# remote_setup.py reads WINDOWS and takes these in place of its POSIX parts.
import os as _os
import subprocess as _subprocess

WINDOWS = True
_os.environ.setdefault("HOME", _os.environ.get("USERPROFILE", _os.path.expanduser("~")))


def _windows_geteuid():
    # No root on Windows: elevated() already returns no prefix there.
    return 1


_os.geteuid = getattr(_os, "geteuid", _windows_geteuid)
_os.getloadavg = getattr(_os, "getloadavg", lambda: (0.0, 0.0, 0.0))
_popen = _subprocess.Popen


def _detached(*args, **kwargs):
    # start_new_session is POSIX only; on Windows the connector is detached as its own process group.
    if kwargs.pop("start_new_session", False):
        kwargs["creationflags"] = kwargs.get("creationflags", 0) | 0x00000200 | 0x00000008
    return _popen(*args, **kwargs)


_subprocess.Popen = _detached
