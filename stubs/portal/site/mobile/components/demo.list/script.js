// Component script of the demo list (portal stand-in data). It tells what it sees by XHR to
// report/<what>?<values>: the portal's request log is where a run reads it.
var BX = {
    handlers: {},
    addCustomEvent: function (name, handler) {
        (this.handlers[name] = this.handlers[name] || []).push(handler);
    },
    onCustomEvent: function (name, args) {
        var list = this.handlers[name] || [];
        for (var i = 0; i < list.length; i++) {
            list[i].apply(null, args || []);
        }
    }
};

function report(what, values) {
    var xhr = new XMLHttpRequest();
    xhr.open("GET", currentDomain + "/mobile/components/demo.list/report/" + what + "?" + values);
    xhr.send();
}

// __componentParameters.mode: "open" opens this component again (mode "opened") through
// PageManager; one with "offline" asks a host that does not answer; one with "throw" fails at the end;
// "cleanup" drops the pages after this one at once; "form" posts an object as a form.
var mode = typeof __componentParameters === "undefined" ? "" : __componentParameters.mode;
var navigator = PageManager.getNavigator();
report("start", "mode=" + mode + "&platform=" + Application.getPlatform()
    + "&api=" + Application.getApiVersion() + "&visible=" + navigator.isVisible());

if (mode === "open") {
    PageManager.openComponent("stack", {componentCode: "demo.opened", title: "Opened",
        scriptPath: currentDomain + "/mobile/components/demo.list/script.js",
        params: {mode: "opened"}, rootWidget: {name: "list", settings: {}}});
}

if (mode === "cleanup") {
    navigator.cleanUpToCurrent();
    report("cleaned", "mode=" + mode);
}
if (mode === "form") {
    var form = new XMLHttpRequest();
    form.open("POST", currentDomain + "/mobile/components/demo.list/report/form");
    form.send({q: "a&b=c d"});
}

var data = new XMLHttpRequest();
data.open("GET", mode.indexOf("offline") >= 0 ? "http://localhost:1/data.json"
    : currentDomain + "/mobile/components/demo.list/data.json");
data.onload = function () {
    report("xhr", "mode=" + mode + "&status=" + data.status + "&greeting=" + JSON.parse(data.responseText).greeting);
};
data.onerror = function (error) {
    report("xhrerror", "mode=" + mode + "&code=" + error.code);
};
data.send();

// The buttons need the page's view.
function setButtons() {
    pageStack.setRightButtons([{name: "Add", callback: function () {
        report("button", "name=Add");
    }}]);
    pageStack.setFloatingButton({icon: "close_page", callback: function () {
        report("fab", "clicked=1");
    }});
}
if (isViewLoaded) {
    setButtons();
} else {
    BX.addCustomEvent("onViewLoaded", setButtons);
}

// The view may load before this script runs: the app then tells it by isViewLoaded, not the event.
function viewLoaded() {
    report("event", "name=onViewLoaded");
}
if (isViewLoaded) {
    viewLoaded();
} else {
    BX.addCustomEvent("onViewLoaded", viewLoaded);
}
BX.addCustomEvent("onAppPaused", function () {
    report("event", "name=onAppPaused");
});
BX.addCustomEvent("onAppActive", function () {
    report("event", "name=onAppActive");
});

if (mode.indexOf("throw") >= 0) {
    notDefined();
}
