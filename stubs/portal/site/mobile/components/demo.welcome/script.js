// Component script of a list with a welcome screen (portal stand-in data): shows the screen; a tap
// on it is told to the portal by XHR and hides the screen.
welcomeScreen.show({title: "Welcome", listener: function (event) {
    var xhr = new XMLHttpRequest();
    xhr.open("GET", currentDomain + "/mobile/components/demo.welcome/report/event?type=" + event.type);
    xhr.send();
    welcomeScreen.hide();
}});
