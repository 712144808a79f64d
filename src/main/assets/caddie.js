// Shared by the pages: the golf server, JSON requests, and text helpers. The bridge is "finecaddie".
var GOLF_SERVER = "http://api.golf-portal.example/caddie/";

function setText(id, text) {
    document.getElementById(id).textContent = text;
}

function esc(value) {
    return String(value).replace(/[&<>"']/g, function (c) { return "&#" + c.charCodeAt(0) + ";"; });
}

function getJson(url, done) {
    var request = new XMLHttpRequest();
    request.open("GET", url);
    request.withCredentials = true;
    request.onload = function () {
        if (request.status === 200) {
            done(JSON.parse(request.responseText));
        } else {
            setText("status", "HTTP " + request.status);
        }
    };
    request.onerror = function () {
        setText("status", "Server unreachable");
    };
    request.send();
}
