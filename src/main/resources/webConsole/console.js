// The web console page. The IDE calls the global functions below; the page calls back through
// ideCall (a binding the IDE adds as window.__ideBridge), see ConsoleHtmlPanel.handleBridgeCall.
var maxRenderedCount = 0, stickToEnd = true, current = null, containers = [], callbacks = {}, resolved = {}, nextCallbackId = 1;
var found = [], foundIndex = -1, iconVersion = 0;

function ideCall(method, args) {
  if (window.__ideBridge) window.__ideBridge(JSON.stringify({m: method, a: args}));
}

var bridge = {};
['navigate', 'expand', 'collapse', 'highlight', 'hideHighlight', 'messageNodeCallback', 'updateStickToEnd', 'nodeLinkClick', 'log']
  .forEach(function (m) { bridge[m] = function () { ideCall(m, Array.prototype.slice.call(arguments)); }; });
window.onerror = function (message) { bridge.log(String(message)); };

function el(tag, cls, text) {
  var e = document.createElement(tag);
  if (cls) e.className = cls;
  if (text != null) e.textContent = text;
  return e;
}

function output() { return document.getElementById('output'); }
function container() { return containers.length ? containers[containers.length - 1] : output(); }

function trim() {
  var out = output();
  while (maxRenderedCount > 0 && out.children.length > maxRenderedCount) out.removeChild(out.firstChild);
}

function setMaxRenderedCount(count) { maxRenderedCount = count; trim(); }

function setStickToEnd(state) {
  stickToEnd = state;
  if (state) scrollDown();
}

function scrollDown() { window.scrollTo(0, document.body.scrollHeight); }

window.addEventListener('scroll', function () {
  var atEnd = window.innerHeight + window.scrollY >= document.body.scrollHeight - 2;
  if (atEnd !== stickToEnd) {
    stickToEnd = atEnd;
    bridge.updateStickToEnd(atEnd);
  }
});

function clear() {
  output().innerHTML = '';
  current = null;
  containers = [];
  found = [];
  foundIndex = -1;
}

function startMessage(type, level, source) {
  current = el('div', 'message-wrapper type-' + type + ' level-' + level + ' source-' + source);
  container().appendChild(current);
  trim();
}

function target() {
  if (!current) startMessage('message', 'log', 'other');
  return current.trace || current;
}

function startTrace() {
  var trace = el('div', 'trace');
  target().appendChild(trace);
  current.trace = trace;
}

function endTrace() { if (current) current.trace = null; }

function startGroup(groupName, collapsed) {
  var group = el('div', 'group' + (collapsed ? ' collapsed' : '')), header = el('div', 'group-header message-wrapper', groupName);
  header.onclick = function () { group.classList.toggle('collapsed'); };
  var body = el('div', 'group-body');
  group.appendChild(header);
  group.appendChild(body);
  container().appendChild(group);
  containers.push(body);
  current = null;
}

function endGroup() {
  containers.pop();
  current = null;
}

function increaseLastMessageRepeatCount() {
  if (!current) return;
  var badge = current.querySelector(':scope > .repeat-count');
  if (!badge) {
    badge = el('span', 'repeat-count', '1');
    current.insertBefore(badge, current.firstChild);
  }
  badge.textContent = String(parseInt(badge.textContent, 10) + 1);
}

function iconElement(url) {
  var icon = el('span', 'icon');
  icon.dataset.url = url;
  icon.style.backgroundImage = 'url(' + url + ')';
  return icon;
}

function updateIcons() {
  iconVersion++;
  document.querySelectorAll('.icon[data-url]').forEach(function (icon) {
    icon.style.backgroundImage = 'url(' + icon.dataset.url + '?v=' + iconVersion + ')';
  });
}

function render(props) {
  var e, later = resolved[props.id];
  if (later) {
    delete resolved[props.id];
    props = later;
  }
  if (props.kind === 'link') {
    e = el('a', 'link ' + props.style, props.text);
    e.onclick = function (event) { event.preventDefault(); bridge.navigate(props.id); };
  }
  else if (props.kind === 'node' || props.kind === 'dom') {
    e = el('span', 'node ' + props.style);
    var head = el('span', 'node-head'), text = el('span', props.hasLink ? 'node-link' : 'node-text', props.text);
    if (props.expandable) head.appendChild(el('span', 'arrow'));
    if (props.iconURL) head.appendChild(iconElement(props.iconURL));
    head.appendChild(text);
    e.appendChild(head);
    if (props.hasLink) text.onclick = function (event) { event.stopPropagation(); bridge.nodeLinkClick(props.id); };
    if (props.ellipsis) head.onclick = function () { bridge.messageNodeCallback(props.id); };
    else if (props.expandable) head.onclick = function () { toggle(e, props.id); };
    if (props.kind === 'dom') {
      head.onmouseenter = function () { bridge.highlight(props.id); };
      head.onmouseleave = function () { bridge.hideHighlight(props.id); };
    }
  }
  else {
    e = el('span', props.style, props.text);
  }
  e.id = 'entity-' + props.id;
  if (props.deferred) e.classList.add('deferred');
  return e;
}

function toggle(node, id) {
  var children = node.querySelector(':scope > .children');
  if (children) {
    node.removeChild(children);
    node.classList.remove('expanded');
    bridge.collapse(id);
    return;
  }
  children = el('div', 'children');
  node.appendChild(children);
  node.classList.add('expanded');
  var callbackId = nextCallbackId++;
  callbacks[callbackId] = function (add, items) {
    if (add) {
      items.forEach(function (item) {
        var child = el('div', 'child');
        child.appendChild(render(item.first));
        children.insertBefore(child, item.second == null ? null : children.children[item.second] || null);
      });
    }
    else {
      items.slice().sort(function (a, b) { return b - a; }).forEach(function (index) {
        if (children.children[index]) children.removeChild(children.children[index]);
      });
    }
  };
  bridge.expand(id, callbackId);
}

window.callback = function (callbackId, args) {
  var callback = callbacks[callbackId];
  if (callback) callback(args[0], args[1]);
};

function print(props) { target().appendChild(render(props)); }

function resolveDeferred(props) {
  var placeholder = document.getElementById('entity-' + props.deferredID);
  if (placeholder) placeholder.replaceWith(render(props));
  else resolved[props.deferredID] = props;
}

function select(index) {
  if (found[foundIndex]) found[foundIndex].classList.remove('selected');
  foundIndex = (index + found.length) % found.length;
  found[foundIndex].classList.add('selected');
  found[foundIndex].scrollIntoView({block: 'nearest'});
}

function findText(text, caseSensitive, callback) {
  if (found[foundIndex]) found[foundIndex].classList.remove('selected');
  found = [];
  foundIndex = -1;
  var needle = caseSensitive ? text : text.toLowerCase();
  if (needle) {
    output().querySelectorAll('span, a, .group-header').forEach(function (e) {
      if (e.children.length > 0) return;
      var content = caseSensitive ? e.textContent : e.textContent.toLowerCase();
      if (content.indexOf(needle) >= 0) found.push(e);
    });
  }
  if (found.length) select(0);
  callback(found.length > 0);
}

function findNext() { if (found.length) select(foundIndex + 1); }
function findPrev() { if (found.length) select(foundIndex - 1); }
