/*
 * Relays room signaling between WebSocket peers at /roomendpoint through a room bean. Each text
 * message is parsed as a JSON object and dispatched on its "type": "join" connects the session to
 * a room by key and username, "bye" disconnects it, and any other type is forwarded to the other
 * peer. Closing the socket also disconnects. Static helpers serialize a JsonObject and send it as
 * text, or close a session.
 */
package es.weldatro.apprtc.server;

import es.weldatro.apprtc.ejb.RoomBean;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonWriter;
import javax.validation.constraints.NotNull;
import javax.websocket.OnClose;
import javax.websocket.OnMessage;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

@ServerEndpoint("/roomendpoint")
public class RoomEndpoint{
    
    RoomBean roomBean;
    
    public RoomEndpoint() {
        // The container normally creates one endpoint instance per connection, so room state is
        // kept in the bean fetched here.
        this.roomBean = RoomBean.getRoomBean();
    }
    
    @OnClose
    public void onClose(Session session){
        System.err.println("Closing peer="+session);
        // After a "bye", this runs a second time for the same session when the socket closes.
        roomBean.disconnect(session);
    }
    
    @OnMessage
    public void onMessage(String message, Session session){
        System.err.println(message);
        // All the messages are JSON, so parse first the type
        try (JsonReader reader = Json.createReader(new StringReader(message))) {
            // parse the object in the received message
            JsonObject data = reader.readObject();
            // Check the type
            String type = data.getString("type");
            // A missing or non-string "type" throws and is caught below, so the message is
            // dropped.
            switch (type) {
                case "join": {
                    // Got a join request; find or create Room and add the peer into it
                    String roomKey = data.getString("roomKey");
                    String username = data.getString("username");
                    roomBean.connect(roomKey, username, session);
                    break;
                }
                case "bye":
                    // just disconnect
                    roomBean.disconnect(session);
                    break;
                default :
                    // if the message is not a control message, just forward it to the other peer
                    roomBean.sendToTheOther(session, data);
            }
        } catch(Exception ex) {
            // Bad input is only logged and the connection stays open.
            ex.printStackTrace();
        }
    }

    public static void closeSession(Session s) {
        try {
            if (s != null) {
                s.close();
            }
        } catch(IOException ex) {
            ex.printStackTrace();
        }
    }
    
    public static void send(@NotNull Session s, @NotNull JsonObject data) {
        StringWriter stWriter = new StringWriter();
        // Try-with-resources closes the writer before the text is read below, so the whole object
        // is in the buffer.
        try (JsonWriter jsonWriter = Json.createWriter(stWriter)) {
            jsonWriter.writeObject(data);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        System.err.println("Sending: "+stWriter.toString());
        try {
            // Send failures are logged, not thrown to the caller.
            s.getBasicRemote().sendObject(stWriter.toString());
        } catch (Exception ex) {
            ex.printStackTrace();
        }        
    }
    
}
