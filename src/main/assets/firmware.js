// The firmware page: compares the server's latest firmware with the device's and sends it.
// Each language's page sets TEXT before loading this file.
var firmware = null;

function loadFirmware() {
    var model = finecaddie.getDeviceName() || "UPX1000";
    var current = finecaddie.getFirmwareVersion();
    setText("model", model);
    setText("current", current === 0 ? TEXT.notConnected : current);
    getJson(GOLF_SERVER + "firmware?model=" + encodeURIComponent(model), function (answer) {
        finecaddie.receiveFwJson(JSON.stringify(answer));
        firmware = answer;
        var latest = answer.data[0].fw_version;
        setText("latest", latest);
        var newer = current !== 0 && latest > current;
        document.getElementById("update").disabled = !newer;
        setText("status", current === 0 ? TEXT.notConnected : (newer ? TEXT.newer : TEXT.upToDate));
    });
}

function updateFirmware() {
    finecaddie.receiveGolfJson(JSON.stringify(firmware));
}

function openNotes() {
    finecaddie.openUrl(firmware.data[0].release_notes_uri);
}

// The device can connect or change while the page is open: load again when what it reports changes.
var shown = null;

function checkDevice() {
    var now = finecaddie.getDeviceName() + " " + finecaddie.getFirmwareVersion();
    if (now !== shown) {
        shown = now;
        loadFirmware();
    }
}

window.onload = function () {
    checkDevice();
    setInterval(checkDevice, 1000);
};
