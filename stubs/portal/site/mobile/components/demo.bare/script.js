// A component script the portal serves without its BX-Component header (portal stand-in data).
var xhr = new XMLHttpRequest();
xhr.open("GET", currentDomain + "/mobile/components/demo.bare/report/start");
xhr.send();
