/*
 * Supplies a page, per request, with a room key, a generated username and JSON strings of WebRTC
 * connection, offer and media settings. The room key and username are computed on first use and
 * cached in fields, so every getter in the same request sees the same values. The key comes from
 * the "r" parameter or, failing that, eight random digits. getInitiator and isTheRoomFull pass it
 * to the RoomBean singleton, which keeps room membership across requests.
 */
package es.weldatro.apprtc.bean;

import es.weldatro.apprtc.ejb.RoomBean;

import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Random;

import javax.enterprise.context.RequestScoped;
import javax.faces.context.FacesContext;
import javax.inject.Named;
import javax.json.Json;
import javax.json.stream.JsonGenerator;
import javax.servlet.http.HttpServletRequest;

/**
 * Request scoped named bean that provides the room and WebRTC settings to the page.
 */
@Named("appRTCBean")
@RequestScoped
public class AppRTCBean {

	private String roomKey = null;
	private String username = null;
	private int initiator = 0;
	
	/**
	 * One instance shared by every request; its public methods are synchronized.
	 */
	RoomBean roomBean = RoomBean.getRoomBean();
	
	public AppRTCBean() {
		System.err.println("AppRTCBean");
	}
	
	/**
	 * Appends length digits, each 0 to 9 from SecureRandom; length 8 gives an eight-digit string
	 * such as 40718263.
	 */
	private String generateRandom(int length) {
		StringBuilder sb = new StringBuilder();
		Random random = new SecureRandom();
		for (int i = 0; i < length; i++) {
			sb.append(random.nextInt(10));
		}
		return sb.toString();
	}
	
	public String getRoomKey() {
		// Only the first call in a request reads the parameter, so a generated key stays fixed for
		// the later getters.
		if (roomKey == null) {
			HttpServletRequest request = (HttpServletRequest) FacesContext.getCurrentInstance().getExternalContext().getRequest();
			roomKey = request.getParameter("r");
			if (roomKey == null) {
				roomKey = generateRandom(8);
			}
		}
		return roomKey;
	} 

	public String getRoomLink() {
		HttpServletRequest request = (HttpServletRequest) FacesContext.getCurrentInstance().getExternalContext().getRequest();
		String url = request.getRequestURL().toString();
		if (url.endsWith("full.xhtml")) {
			// Drops the ten characters of "full.xhtml", so /app/full.xhtml becomes
			// /app/index.xhtml.
			url = url.substring(0,url.length()-10).concat("index.xhtml");
		}
		StringBuilder sb = new StringBuilder(url);
		sb.append("?r=").append(getRoomKey());
		// Copies every other parameter after r; values are URL-encoded but names are not, and a
		// parameter with several values yields one name=value pair per value.
		for (Map.Entry<String,String[]> entry: request.getParameterMap().entrySet()) {
			if (!entry.getKey().equals("r")) {
				for (String v: entry.getValue()) {
					try {
						sb.append("&").append(entry.getKey()).append("=").append(URLEncoder.encode(v, "UTF-8"));
					} catch (UnsupportedEncodingException e) {
						// nothing to do
					}	
				}
			}
		}
		return sb.toString();
	}

	public String getUsername() {
		if (username == null) {
			username = generateRandom(8);
		}
		return username;
	}
	
	public int getInitiator() {
		// Yields 1 only when the room exists, is not full and holds a member under another
		// username; it is recomputed on every call.
		this.initiator = roomBean.isTheOtherMemberWaiting(getRoomKey(), getUsername()) ? 1 : 0;
		return this.initiator;
	}

	/**
	 * One ICE server, a public STUN address, under the key "url".
	 */
	public String getPcConfig() {
		StringWriter writer = new StringWriter();
		try (JsonGenerator gen = Json.createGenerator(writer)) {
			gen.writeStartObject()
			.writeStartArray("iceServers")
				.writeStartObject().write("url","stun:stun.l.google.com:19302").writeEnd()
			.writeEnd()
			.writeEnd();
		}
		return writer.toString();
	}
	
	public String getPcConstraints() {
		HttpServletRequest request = (HttpServletRequest) FacesContext.getCurrentInstance().getExternalContext().getRequest();
		String compatStr = request.getParameter("compat");
		// Defaults to true when the parameter is absent; any value other than "true" (any case)
		// gives false and an empty optional array.
		boolean compat = true;
		if (compatStr != null) {
			compat = Boolean.parseBoolean(compatStr);
		}

		StringWriter writer = new StringWriter();
		try (JsonGenerator gen = Json.createGenerator(writer)) {
			gen.writeStartObject().writeStartArray("optional");
			if (compat) {
				gen.writeStartObject().write("DtlsSrtpKeyAgreement", true).writeEnd();
			}
			gen.writeEnd().writeEnd();
		}
		return writer.toString();	
	}

	public String getOfferConstraints() {
		StringWriter writer = new StringWriter();
		try (JsonGenerator gen = Json.createGenerator(writer)) {
			// Writes an empty mandatory object and an empty optional array.
			gen.writeStartObject()
				.writeStartObject("mandatory").writeEnd()
				.writeStartArray("optional").writeEnd()
			.writeEnd();
		}
		return writer.toString();
	}
	
	public String getMediaConstraints() {
		StringWriter writer = new StringWriter();
		try (JsonGenerator gen = Json.createGenerator(writer)) {
			gen.writeStartObject()
				.write("audio", true)
				.writeStartObject("video")
					.writeStartArray("optional").writeEnd()
					.writeStartObject("mandatory").writeEnd()
				.writeEnd()
			.writeEnd();
		}
		return writer.toString();
	}
	
	/**
	 * Embeds the cached username, so it matches the one used for the room.
	 */
	public String getTurnUrl() {
		StringBuilder sb = new StringBuilder("https://computeengineondemand.appspot.com/")
		.append("turn?")
		.append("username=")
		.append(getUsername())
		.append("&");
		sb.append("key=").append("TURN_KEY_PLACEHOLDER");
		
		return sb.toString();
	}
	
	public boolean getStereo() {
		// Defaults to false unless the stereo parameter parses as true.
		boolean stereo = false;
		HttpServletRequest request = (HttpServletRequest) FacesContext.getCurrentInstance().getExternalContext().getRequest();
		String stereoStr = request.getParameter("stereo");
		if (stereoStr != null) {
			stereo = Boolean.parseBoolean(stereoStr);
		}
		return stereo;
	}
	
	public boolean isTheRoomFull() {
		return roomBean.isTheRoomFull(getRoomKey());
	}
}
