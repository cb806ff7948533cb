# Pocket Agent: makes sure Python 3 with venv is on this server. Installs it through the host's
# package manager when missing (sudo -n when not root); exits 0 only when python3 can import venv.
if command -v python3 >/dev/null 2>&1 && python3 -c 'import venv, ensurepip' >/dev/null 2>&1; then
  python3 --version
  exit 0
fi
if [ "$(id -u)" = 0 ]; then root=""; else root="sudo -n"; fi
if command -v apt-get >/dev/null 2>&1; then
  $root apt-get update && DEBIAN_FRONTEND=noninteractive $root apt-get install -y python3 python3-venv
elif command -v dnf >/dev/null 2>&1; then
  $root dnf install -y python3
elif command -v yum >/dev/null 2>&1; then
  $root yum install -y python3
elif command -v apk >/dev/null 2>&1; then
  $root apk add python3
elif command -v pacman >/dev/null 2>&1; then
  $root pacman -S --noconfirm python
elif command -v zypper >/dev/null 2>&1; then
  $root zypper --non-interactive install python3
elif command -v brew >/dev/null 2>&1; then
  brew install python
else
  echo "未找到系统包管理器，请手动安装 Python 3 与 venv" >&2
fi
python3 -c 'import venv' && python3 --version
