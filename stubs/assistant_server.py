#!/usr/bin/env python3
"""Stand-in for the study assistant service (the real AI service can't be had here).

A small HTTP server on this machine that speaks the app's wire format and drafts banks, goal files
and tasks from the description's own lines by plain rules, no AI:
  POST /register            {"previousToken": ...}          -> {"token": "..."}
  POST /bank|/goal|/task    Authorization: Bearer <token>,
                            {"text", "goalNames", "today", "file": {"name", "mimeType", "data"(base64)}}
                            -> {"payload": "<json text>"}  or  {"missing": ["..."]}
Unknown tokens get 401; a body over 8 MB gets 413.
Usage: python3 stubs/assistant_server.py [--port 8765]   (prints the port it listens on)
Point the app at it with the assistant preference base_url = http://127.0.0.1:<port>.
"""
import base64
import json
import re
import secrets
import sys
from datetime import date
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

TOKENS = set()
DATE = re.compile(r"\d{4}-\d{2}-\d{2}")
MINUTES = re.compile(r"(\d{1,3})\s*分钟")
OPTION = re.compile(r"^([A-Ha-h])[.、)．：:]\s*(.+)$")


def source_text(body):
    text = body.get("text", "").strip()
    file = body.get("file")
    if file and file.get("data"):
        text = (text + "\n" + base64.b64decode(file["data"]).decode("utf-8", "replace")).strip()
    return text


def priority_of(line):
    if "高优先" in line or "重要" in line:
        return 3
    if "低优先" in line:
        return 1
    return None


def draft_task(text, goal_names, today):
    lines = [l.strip() for l in text.splitlines() if l.strip()]
    if not lines:
        return None, ["任务描述"]
    line = " ".join(lines)
    # The first phrase of the first line is the title; the rest carries the details.
    title = re.split(r"[\s，,。]+", DATE.sub("", MINUTES.sub("", lines[0])).strip(" ，,。"))[0] or lines[0]
    task = {"title": title[:200]}
    minutes = MINUTES.search(line)
    if minutes:
        task["estimatedMinutes"] = max(1, min(999, int(minutes.group(1))))
    dates = DATE.findall(line)
    deadline = re.search(r"(?:截止|DDL)\D{0,3}(\d{4}-\d{2}-\d{2})", line)
    if deadline:
        task["deadline"] = deadline.group(1)
        dates = [d for d in dates if d != deadline.group(1)]
    if dates:
        task["scheduledDate"] = dates[0]
    elif "明天" in line:
        task["scheduledDate"] = date.fromordinal(today.toordinal() + 1).isoformat()
    priority = priority_of(line)
    if priority:
        task["priority"] = priority
    goal = next((g for g in goal_names if g and g in line), None)
    if goal:
        task["goalName"] = goal
    return task, []


def draft_goal(text, today):
    lines = [l.strip(" -•\t") for l in text.splitlines() if l.strip(" -•\t")]
    if len(lines) < 2:
        return None, ["目标名称（第一行）", "任务列表（每行一个任务）"][len(lines):]
    tasks = []
    for offset, line in enumerate(lines[1:1000]):
        minutes = MINUTES.search(line)
        title = MINUTES.sub("", line).strip(" ，,。") or line
        task = {"title": title[:200], "estimatedMinutes": int(minutes.group(1)) if minutes else 30,
                "scheduleOffsetDays": offset}
        if priority_of(line):
            task["priority"] = priority_of(line)
        tasks.append(task)
    goal = {"name": lines[0][:100]}
    return {"formatVersion": 1, "baseDate": today.isoformat(), "goal": goal, "tasks": tasks}, []


def draft_bank(text, file_name):
    questions, name, current = [], None, None
    for raw in text.splitlines() + [""]:
        line = raw.strip()
        if line.startswith("题库") and (":" in line or "：" in line):
            name = re.split(r"[:：]", line, 1)[1].strip()
            continue
        option = OPTION.match(line)
        if not line:
            if current and len(current["options"]) >= 2 and current["answers"]:
                current["type"] = "multiple" if len(current["answers"]) > 1 else "single"
                questions.append(current)
            current = None
        elif current is None:
            current = {"prompt": line, "options": [], "answers": [], "explanation": ""}
        elif option:
            current["options"].append(option.group(2).strip())
        elif line.startswith("答案"):
            letters = re.sub(r"[^A-Ha-h]", "", re.split(r"[:：]", line, 1)[-1])
            current["answers"] = sorted({ord(c.upper()) - ord("A") for c in letters})
        elif line.startswith("解析"):
            current["explanation"] = re.split(r"[:：]", line, 1)[-1].strip()
    questions = [q for q in questions if all(a < len(q["options"]) for a in q["answers"])]
    if not questions:
        return None, ["题目内容（题干、A. B. 选项与“答案：”行，题与题之间空一行）"]
    name = name or (file_name.rsplit(".", 1)[0] if file_name else "") or "智能生成题库"
    return {"name": name, "description": "由描述生成", "questions": questions}, []


class Handler(BaseHTTPRequestHandler):
    def reply(self, status, obj):
        data = json.dumps(obj, ensure_ascii=False).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        length = int(self.headers.get("Content-Length", 0))
        if length > 8 * 1024 * 1024:
            return self.reply(413, {"error": "请求过大"})
        try:
            body = json.loads(self.rfile.read(length) or b"{}")
        except ValueError:
            return self.reply(400, {"error": "请求不是有效的 JSON"})
        path = self.path.rstrip("/").rsplit("/", 1)[-1]
        if path == "register":
            token = secrets.token_urlsafe(48)
            TOKENS.add(token)
            return self.reply(200, {"token": token})
        auth = self.headers.get("Authorization", "")
        if not auth.startswith("Bearer ") or auth[7:] not in TOKENS:
            return self.reply(401, {"error": "unknown token"})
        today = date.fromisoformat(body.get("today") or date.today().isoformat())
        text = source_text(body)
        if path == "task":
            payload, missing = draft_task(text, body.get("goalNames", []), today)
        elif path == "goal":
            payload, missing = draft_goal(text, today)
        elif path == "bank":
            payload, missing = draft_bank(text, (body.get("file") or {}).get("name", ""))
        else:
            return self.reply(404, {"error": "not found"})
        if missing:
            return self.reply(200, {"missing": missing})
        return self.reply(200, {"payload": json.dumps(payload, ensure_ascii=False)})

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    port = int(sys.argv[sys.argv.index("--port") + 1]) if "--port" in sys.argv else 8765
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print(server.server_address[1], flush=True)
    server.serve_forever()
