// Component script of a list, chat or menu widget (portal stand-in data): rows in two sections, one
// whose section is not given, a button row and a sub-list strip. A tap is told to the portal by XHR
// to report/<event>?id=<row id>. In mode "recycle" one row has a letter image and an action icon, and a
// tap puts in its place a row with an image and an action, with neither letters nor icon.
var mode = typeof __componentParameters === "undefined" ? "" : __componentParameters.mode;
var now = Math.floor(Date.now() / 1000);
if (mode === "recycle") pageStack.setItems([{id: "letters", title: "Letters row", useLetterImage: true,
    actions: [{identifier: "delete", title: "Delete", color: "#ff0000", iconName: "close_page"}]}], []);
else pageStack.setItems([
    {id: "anna", title: "Anna Petrova", subtitle: "See you", sectionCode: "people", messageCount: 120, date: "" + now},
    {id: "boris", title: "Boris Orlov", subtitle: "Ok", sectionCode: "people", messageCount: 3, date: "" + (now - 3 * 86400)},
    {id: "general", title: "General", subtitle: "News", sectionCode: "groups", params: {date: now - 40 * 86400}},
    {id: "lost", title: "Lost row", sectionCode: "nowhere"},
    {id: "exit", type: "button", title: "Exit", sectionCode: "nowhere"}
], [{id: "people", title: "People"}, {id: "groups", title: "Groups"}]);
pageStack.setSublist([{id: "recent", title: "Recent chats"}]);
pageStack.setListener(function (event, item) {
    if (mode === "recycle") {
        pageStack.setItems([{id: "image", title: "Image row", imageUrl: currentDomain + "/mobile/shell/submit.png",
            actions: [{identifier: "delete", title: "Delete", color: "#ff0000"}]}], []);
    }
    var xhr = new XMLHttpRequest();
    xhr.open("GET", currentDomain + "/mobile/components/demo.rows/report/" + event + "?id=" + item.id);
    xhr.send();
});
