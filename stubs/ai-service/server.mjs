// Stand-in for the OpenAI-compatible AI service the music assistant talks to (ai/MusicAiClient.kt):
// POST {base}/chat/completions over HTTPS on 127.0.0.1. It answers from the request alone: a tool
// call when the user's last message asks for one of the offered tools, a reply built from the tool
// results once they come back, the player's lyric translation and AI 精选 requests in the JSON they
// are parsed in, else a Markdown reply built from the message. A message carrying
// images (playlist screenshots) is answered with the playlists that tesseract reads from them.
// Start it with start.sh.
import { spawn } from 'node:child_process';
import { readFileSync } from 'node:fs';
import { createServer } from 'node:https';

const [pfxPath, port = '8443', passphrase = 'changeit'] = process.argv.slice(2);

const text = (content) => Array.isArray(content)
  ? content.filter((part) => part?.type === 'text').map((part) => part.text).join('\n')
  : String(content ?? '');

// Terms of a text: ASCII words in lower case, and each CJK character and pair of neighbouring ones.
function terms(value) {
  const found = [];
  for (const run of value.toLowerCase().match(/[a-z0-9]+|[\u3400-\u9fff]+/g) ?? []) {
    if (/^[a-z0-9]/.test(run)) { found.push(run.replace(/(es|s)$/, '')); continue; }
    [...run].forEach((char, index, chars) => {
      found.push(char);
      if (index + 1 < chars.length) found.push(char + chars[index + 1]);
    });
  }
  return new Set(found);
}
const isWord = (term) => term.length > 1;

// The offered tools the message asks for, best first: those it names, or that share a word (an
// ASCII word or a pair of CJK characters) with the tool's name or description. Each shared term
// weighs 1 / (tools that have it); single CJK characters weigh a quarter of that.
function chooseTools(message, tools) {
  const said = terms(message);
  const vocab = tools.map((tool) => terms(`${tool.function.name.replace(/_/g, ' ')} ${tool.function.description ?? ''}`));
  const spread = (term) => vocab.filter((set) => set.has(term)).length;
  return tools.map((tool, index) => {
    const shared = [...vocab[index]].filter((term) => said.has(term));
    const score = message.includes(tool.function.name) ? Infinity
      : shared.reduce((sum, term) => sum + (isWord(term) ? 1 : 0.25) / spread(term), 0);
    return { tool, score, asked: message.includes(tool.function.name) || shared.some(isWord), vocab: vocab[index] };
  }).filter((entry) => entry.asked).sort((a, b) => b.score - a.score);
}

// Fills the parameters from the message: quoted text, else what follows a colon, else the
// message's words that are not the tool's own, in order for strings and all of them for arrays;
// numbers found in it; "no"/"不" for booleans. Null when a required one cannot be filled; used
// counts the free words it took.
function argumentsFor({ tool, vocab }, message) {
  const { properties = {}, required = [] } = tool.function.parameters ?? {};
  const quoted = [...message.matchAll(/[「“"']([^」”"']+)[」”"']/g)].map((match) => match[1]);
  const afterColon = message.split(/[:：]/).slice(1).join(':').trim();
  const free = quoted.length ? quoted : afterColon ? [afterColon]
    : message.split(/[\s,，、。；;!！?？]+/).filter((word) => word && ![...terms(word)].some((term) => isWord(term) && vocab.has(term)));
  const number = message.match(/-?\d+(\.\d+)?/)?.[0];
  const args = {};
  let next = 0;
  let used = 0;
  for (const [name, schema] of Object.entries(properties)) {
    const value = {
      string: free[next],
      integer: number && Number.parseInt(number, 10),
      number: number && Number.parseFloat(number),
      boolean: !/不|别|停|false|\bno\b|\boff\b/i.test(message),
      array: free.length ? free.flatMap((word) => word.split(/[,，、\s]+/)).filter(Boolean) : undefined,
    }[schema.type];
    if (value !== undefined && value !== '' && !Number.isNaN(value)) {
      args[name] = value;
      if (schema.type === 'string') next += 1;
      if (schema.type === 'string' || schema.type === 'array') used += 1;
    } else if (required.includes(name)) return null;
  }
  return { args, used: free.length ? used : 1 };
}

// One Markdown line for an item of a tool result, a link where it carries a playLink.
function itemLine(item) {
  if (typeof item !== 'object' || item === null) return `- ${item}`;
  const title = item.title ?? item.name ?? item.id ?? JSON.stringify(item);
  const label = item.playLink ? `[${title}](${item.playLink})` : `**${title}**`;
  const rest = Object.entries(item).filter(([key, value]) => !['title', 'name', 'playLink'].includes(key)
    && ['string', 'number', 'boolean'].includes(typeof value) && value !== '').slice(0, 4)
    .map(([key, value]) => `${key}: \`${value}\``);
  return `- ${label}${rest.length ? ' — ' + rest.join('，') : ''}`;
}

function toolReply(messages) {
  const calls = new Map(messages.flatMap((m) => m.tool_calls ?? []).map((c) => [c.id, c.function.name]));
  return messages.slice(messages.findLastIndex((m) => m.role !== 'tool') + 1).map((result) => {
    const name = calls.get(result.tool_call_id) ?? 'tool';
    let data;
    try { data = JSON.parse(text(result.content)); } catch { data = text(result.content); }
    if (typeof data !== 'object' || data === null) return `### ${name}\n\n${data}`;
    if (Array.isArray(data)) data = { items: data };
    const lists = Object.entries(data).filter(([, value]) => Array.isArray(value));
    const fields = Object.entries(data).filter(([, value]) => !Array.isArray(value) && typeof value !== 'object');
    return [`### ${name}`, fields.map(([key, value]) => `- ${key}: **${value}**`).join('\n'),
      ...lists.map(([key, value]) => `**${key}**（${value.length}）\n\n${value.map(itemLine).join("\n") || "-"}`)]
      .filter(Boolean).join('\n\n');
  }).join('\n\n');
}

function messageReply(message, body) {
  const links = message.match(/https?:\/\/[^\s)）]+/g) ?? [];
  return [`### 收到：${message.split('\n')[0].slice(0, 40)}`, message,
    `- 共 **${[...message].length}** 个字符，模型 \`${body.model}\`，本轮可用工具 ${body.tools?.length ?? 0} 个`,
    ...links.map((link) => `- 链接：[${new URL(link).host}](${link})`)].join('\n\n');
}

// The image parts' data URLs of a message's content.
const images = (content) => Array.isArray(content)
  ? content.filter((part) => part?.type === 'image_url').map((part) => part.image_url?.url ?? part.image_url) : [];

// The text lines tesseract (chi_sim+eng) finds in one image handed over on stdin, each with its box,
// lines of low mean confidence left out. Neighbouring words join with a space unless both are CJK.
function recognize(url) {
  const data = String(url).match(/^data:image\/[\w.+-]+;base64,(.*)$/s);
  if (!data) return Promise.reject(new Error('图片须为 data:image/…;base64 地址'));
  return new Promise((resolve, reject) => {
    const ocr = spawn('tesseract', ['stdin', 'stdout', '-l', 'chi_sim+eng', 'tsv']);
    const out = [];
    const err = [];
    ocr.on('error', (error) => reject(new Error(`图片识别需要 tesseract-ocr 与 tesseract-ocr-chi-sim：${error.message}`)));
    ocr.stdin.on('error', () => {});
    ocr.stdout.on('data', (chunk) => out.push(chunk));
    ocr.stderr.on('data', (chunk) => err.push(chunk));
    ocr.on('close', (code) => {
      if (code !== 0) return reject(new Error(`tesseract 失败（${code}）：${Buffer.concat(err).toString().trim().slice(-200)}`));
      const lines = new Map();
      for (const row of Buffer.concat(out).toString('utf8').split('\n').slice(1).map((line) => line.split('\t'))) {
        const [level, , block, par, line, , left, top, , height, conf, word = ''] = row;
        const key = `${block}.${par}.${line}`;
        if (level === '4') lines.set(key, { left: +left, top: +top, height: +height, words: [], conf: [] });
        if (level === '5' && word.trim()) { lines.get(key)?.words.push(word.trim()); lines.get(key)?.conf.push(+conf); }
      }
      resolve([...lines.values()].filter((line) => line.words.length
        && line.conf.reduce((sum, value) => sum + value, 0) / line.conf.length >= 50).map((line) => ({ ...line,
        text: line.words.reduce((all, word) => all + (/[\u3400-\u9fff]$/.test(all) && /^[\u3400-\u9fff]/.test(word) ? '' : ' ') + word) })));
    });
    ocr.stdin.end(Buffer.from(data[1], 'base64'));
  });
}

// Playlists from the pages' lines: a song is a title line followed by a smaller, aligned line of
// "artist - album"; the playlist's name is the note's "歌单名…", else the tallest line above the
// first song on a page, else the previous page's. Repeated songs (overlapping slices) count once.
function playlists(pages, note) {
  const named = note.match(/(?:歌单命名为|歌单名称|歌单名为|歌单叫|歌单名)[：:\s]*[“"]?([^”"\n，。]{1,60})/)?.[1]?.trim();
  const found = new Map();
  let name = named ?? '截图歌单';
  for (const page of pages) {
    const lines = page.filter((line) => !/^(播放全部|随机播放)|^\d+\s*首|^[\d\s:：.]+$/.test(line.text));
    const pairs = [];
    for (let index = 0; index + 1 < lines.length; index += 1) {
      const [title, meta] = [lines[index], lines[index + 1]];
      if (meta.height >= title.height * 0.9 || Math.abs(meta.left - title.left) > title.height * 2
        || meta.top - (title.top + title.height) > title.height * 2) continue;
      pairs.push([title, meta]);
      index += 1;
    }
    if (!pairs.length) continue;
    const header = lines.filter((line) => line.top < pairs[0][0].top && line.height >= pairs[0][0].height * 1.15)
      .sort((a, b) => b.height - a.height)[0];
    if (!named && header) name = header.text.slice(0, 80);
    const songs = found.get(name) ?? new Map();
    found.set(name, songs);
    for (const [title, meta] of pairs) {
      const [artist, album = ''] = meta.text.replace(/^歌手[：:]\s*/, '').split(/\s+[-–—·|｜]\s+|\s*[–—·|｜]\s*/);
      const song = { title: title.text.replace(/^\d{1,3}\s+/, ''), artist: artist.trim(), album: album.trim() };
      songs.set(`${song.title}|${song.artist}`.toLowerCase(), song);
    }
  }
  return { playlists: [...found].map(([title, songs]) => ({ name: title, tracks: [...songs.values()] })) };
}

// AI 精选 candidates from the request: each saved song's title with another saved song's artist
// (the library's songs when none is saved), then numbered ones, leaving out songs it already has.
function recommendations(message) {
  const list = (label) => JSON.parse(message.match(new RegExp(`${label}：(\\[.*\\])`))?.[1] ?? '[]');
  const known = list('已有歌曲');
  const saved = list('已保存歌曲');
  const seeds = saved.length ? saved : known.map((entry) => ({ title: entry.slice(0, entry.lastIndexOf(' / ')), artist: entry.slice(entry.lastIndexOf(' / ') + 3) }));
  const found = new Map();
  [...seeds.flatMap((a) => seeds.map((b) => [a, b])), ...seeds.map((a, index) => [{ title: `${a.title} ${index + 2}` }, a])]
    .map(([a, b]) => ({ title: a.title, artist: b.artist, album: '', reason: `与「${b.title}」同一位歌手` }))
    .filter((song) => !known.includes(`${song.title} / ${song.artist}`)).forEach((song) => found.set(`${song.title}|${song.artist}`, song));
  return [...found.values()].slice(0, Number(message.match(/期望候选数：(\d+)/)?.[1] ?? 10));
}

// The player's structured requests, told apart by their system prompt: a lyric translation answers
// the JSON array of lines it was sent with one string per line, AI 精选 with a JSON array of songs.
function structuredReply(system, message) {
  const target = system.match(/译为(.+?)，/)?.[1];
  if (target) return JSON.stringify(JSON.parse(message).map((line) => (line.trim() ? `〔${target}〕${line}` : '')));
  if (system.includes('推荐真实存在的录音室单曲')) return JSON.stringify(recommendations(message));
  return undefined;
}

function complete(body, recognized) {
  const messages = body.messages ?? [];
  const last = messages.at(-1) ?? {};
  const message = text([...messages].reverse().find((m) => m.role === 'user')?.content);
  const system = messages.filter((m) => m.role === 'system').map((m) => text(m.content)).join('\n');
  const only = recognized ?? structuredReply(system, message) ?? message.match(/(?:只回复|reply only)[:：]\s*(.+)$/is)?.[1];
  // Of the tools asked for, the best one whose parameters can be filled, preferring one that takes
  // the message's free words when it has any.
  const filled = last.role === 'user' && !only ? chooseTools(message, body.tools ?? [])
    .map((entry) => ({ tool: entry.tool, ...argumentsFor(entry, message) })).filter((entry) => entry.args) : [];
  const { tool = null, args = null } = filled.find((entry) => entry.used > 0) ?? filled[0] ?? {};
  const reply = args
    ? { role: 'assistant', content: '', tool_calls: [{ id: `call_${Date.now().toString(36)}`, type: 'function',
        function: { name: tool.function.name, arguments: JSON.stringify(args) } }] }
    : { role: 'assistant', content: last.role === 'tool' ? toolReply(messages) : only?.trim() ?? messageReply(message, body) };
  const input = Math.ceil(JSON.stringify(messages).length / 4);
  return {
    id: `chatcmpl-${Date.now().toString(36)}`, object: 'chat.completion', created: Math.floor(Date.now() / 1000),
    model: body.model, choices: [{ index: 0, message: reply, finish_reason: args ? 'tool_calls' : 'stop' }],
    usage: { prompt_tokens: input, completion_tokens: Math.ceil(JSON.stringify(reply).length / 4),
      total_tokens: input + Math.ceil(JSON.stringify(reply).length / 4) },
  };
}

const send = (response, code, value) => {
  response.writeHead(code, { 'Content-Type': 'application/json; charset=utf-8' });
  response.end(JSON.stringify(value));
};

createServer({ pfx: readFileSync(pfxPath), passphrase }, (request, response) => {
  if (request.method !== 'POST' || !request.url.split('?')[0].endsWith('/chat/completions')) {
    return send(response, 404, { error: { message: `没有 ${request.method} ${request.url}` } });
  }
  if (!/^Bearer \S+/.test(request.headers.authorization ?? '')) {
    return send(response, 401, { error: { message: '缺少 API Key（Authorization: Bearer …）' } });
  }
  const chunks = [];
  request.on('data', (chunk) => chunks.push(chunk));
  request.on('end', () => {
    let body;
    try { body = JSON.parse(Buffer.concat(chunks).toString('utf8')); } catch (error) {
      return send(response, 400, { error: { message: `请求不是 JSON：${error.message}` } });
    }
    if (!body.model || !Array.isArray(body.messages)) {
      return send(response, 400, { error: { message: '请求须有 model 和 messages' } });
    }
    const user = [...body.messages].reverse().find((m) => m.role === 'user');
    const shots = images(user?.content);
    if (!shots.length) return send(response, 200, complete(body));
    Promise.all(shots.map(recognize)).then((pages) => {
      const note = text(user.content).split(/用户备注仅供识别[：:]/)[1] ?? '';
      send(response, 200, complete(body, JSON.stringify(playlists(pages, note))));
    }, (error) => send(response, 422, { error: { message: error.message } }));
  });
}).listen(Number(port), '127.0.0.1', () => console.log(`AI stand-in: https://127.0.0.1:${port}/v1`));
