// The room page's call: joins the room over /roomendpoint and connects the two browsers with WebRTC.
var data = document.getElementById('room').dataset;
var room = {
	roomKey: data.roomKey, username: data.username, initiator: Number(data.initiator),
	pcConfig: JSON.parse(data.pcConfig), pcConstraints: JSON.parse(data.pcConstraints),
	offerConstraints: JSON.parse(data.offerConstraints), mediaConstraints: JSON.parse(data.mediaConstraints),
	turnUrl: data.turnUrl, stereo: data.stereo === 'true'
};
var localVideo = document.getElementById('localVideo');
var remoteVideo = document.getElementById('remoteVideo');
var localStream = null;
var pc = null;

var socket = new WebSocket(new URL('roomendpoint', location.href).href.replace(/^http/, 'ws'));
function send(message) {
	socket.send(JSON.stringify(message));
}
var joined = new Promise(function (resolve) { socket.onopen = resolve; }).then(function () {
	send({type: 'join', roomKey: room.roomKey, username: room.username});
});
var media = navigator.mediaDevices.getUserMedia(room.mediaConstraints).then(function (stream) {
	localStream = stream;
	localVideo.srcObject = stream;
});
// The TURN service is outside; when it gives no credentials the call goes on with pcConfig as it is.
var turn = fetch(room.turnUrl).then(function (response) { return response.json(); }).then(function (t) {
	if (t.username && t.password && t.uris) {
		room.pcConfig.iceServers.push({urls: t.uris, username: t.username, credential: t.password});
	}
}).catch(function (e) { console.log('No TURN server: ' + e); });

function connect() {
	pc = new RTCPeerConnection(room.pcConfig, room.pcConstraints);
	pc.onicecandidate = function (e) {
		if (e.candidate) {
			send(Object.assign({type: 'candidate'}, e.candidate.toJSON()));
		}
	};
	pc.ontrack = function (e) { remoteVideo.srcObject = e.streams[0]; };
	localStream.getTracks().forEach(function (track) { pc.addTrack(track, localStream); });
}

function sendDescription(description) {
	var sdp = description.sdp;
	var opus = /a=rtpmap:(\d+) opus\/48000/i.exec(sdp);
	if (room.stereo && opus) {
		sdp = sdp.replace(new RegExp('a=fmtp:' + opus[1] + ' .*'), '$&;stereo=1');
	}
	return pc.setLocalDescription(description).then(function () {
		send({type: description.type, sdp: sdp});
	});
}

function hangUp() {
	if (pc) {
		pc.close();
		pc = null;
	}
	remoteVideo.srcObject = null;
}

function onMessage(message) {
	switch (message.type) {
		case 'offer':
			hangUp();
			connect();
			return pc.setRemoteDescription(message).then(function () {
				return pc.createAnswer();
			}).then(sendDescription);
		case 'answer':
			return pc.setRemoteDescription(message);
		case 'candidate':
			return pc.addIceCandidate(message);
		case 'bye':
			hangUp();
	}
}

// Messages are handled one by one, once the room is joined and the camera and TURN look-up are done.
var queue = Promise.all([joined, media, turn]).then(function () {
	if (room.initiator === 1) {
		connect();
		return pc.createOffer(room.offerConstraints).then(sendDescription);
	}
});
socket.onmessage = function (e) {
	var message = JSON.parse(e.data);
	queue = queue.then(function () { return onMessage(message); }).catch(function (e) { console.log(e); });
};
window.addEventListener('pagehide', function () { send({type: 'bye'}); });
