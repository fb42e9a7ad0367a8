package es.weldatro.apprtc.ejb;

import es.weldatro.apprtc.server.RoomEndpoint;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

import javax.json.Json;
import javax.json.JsonObject;
import javax.validation.constraints.NotNull;
import javax.websocket.Session;

/**
 * Singleton room bean that keeps track of the rooms opened. It takes care of the connections
 * of the room members and the messages that are sent back and forth to the WebSocket.
 */
public class RoomBean {
	
	/** Singleton instance of the bean. */
	private static RoomBean singleton = new RoomBean();
	
	/** Map of rooms index by key. */
	private Map<String,Room> roomsByKey = new HashMap<>();
	
	/** Map of rooms indexed by WebSocket session id (up to two entries per room). */
	private Map<String,Room> roomsBySession = new HashMap<>();
	
	private class RoomMember {
		private String username;
		private Session session;
		private Queue<JsonObject> undeliveredMessages = new LinkedList<>();
		
		public RoomMember() {}

		public String getUsername() {
			return username;
		}

		public void setUsername(String username) {
			this.username = username;
		}

		public Session getSession() {
			return session;
		}

		public void setSession(Session session) {
			this.session = session;
		}

		public Queue<JsonObject> getUndeliveredMessages() {
			return undeliveredMessages;
		}
		
		@Override
		public String toString() {
			return getUsername() + "(" +  (getSession() == null ? "null" : getSession().getId()) + ")";
		}
	}
	
	private class Room {
		private String key;
		private RoomMember member1;
		private RoomMember member2;
		
		public Room(String key) {
			this.key = key;
			this.member1 = new RoomMember();
			this.member2 = new RoomMember();
		}

		public String getKey() {
			return key;
		}
		
		public RoomMember getMember1() {
			return member1;
		}
		
		public RoomMember getMember2() {
			return member2;
		}

		/**
		 * Adds a member to the room
		 * 
		 * @param username
		 * @param session
		 */
		public void addMember(@NotNull String username, @NotNull Session session) {
			if (!username.equals(member1.getUsername()) && !username.equals(member2.getUsername())) {
				if (member1.getUsername() == null) {
					member1.setUsername(username);
					member1.setSession(session);
					//Send perhaps undelivered messages
					while (!member1.getUndeliveredMessages().isEmpty()) {
						System.err.println("Sending undelivered messages for username=" + member1.getUsername());
						RoomEndpoint.send(member1.getSession(), member1.getUndeliveredMessages().poll());
					}
				} else if (member2.getUsername() == null) {
					member2.setUsername(username);
					member2.setSession(session);
					//Send perhaps undelivered messages
					while (!member2.getUndeliveredMessages().isEmpty()) {
						System.err.println("Sending undelivered messages for username=" + member2.getUsername());
						RoomEndpoint.send(member2.getSession(), member2.getUndeliveredMessages().poll());
					}
				}
			}
		}
		
		/**
		 * Returns the member for the given WebSocket session id.
		 * 
		 * @param session
		 * @return
		 */
		public RoomMember getMember(@NotNull Session session) {
			if (member1.getSession() != null && session.getId().equals(member1.getSession().getId())) {
				return member1;
			} else if (member2.getSession() != null && session.getId().equals(member2.getSession().getId())) {
				return member2;
			}
			return null;
		}
		
		/**
		 * Returns the member for the given username
		 * 
		 * @param username
		 * @return
		 */
		public RoomMember getMember(@NotNull String username) {
			if (username.equals(member1.getUsername())) {
				return member1;
			} else if (username.equals(member2.getUsername())) {
				return member2;
			}
			return null;
		}
		
		/**
		 * Returns the other member for the given WebSocket session
		 * 
		 * @param session
		 * @return
		 */
		public RoomMember getOtherMember(@NotNull Session session) {
			if (member1.getSession() != null && session.getId().equals(member1.getSession().getId())) {
				return member2;
			} else if (member2.getSession() != null && session.getId().equals(member2.getSession().getId())) {
				return member1;
			}
			return null;
		}
		
		/**
		 * Returns the other member for the given username
		 * 
		 * @param username
		 * @return
		 */
		public RoomMember getOtherMember(@NotNull String username) {
			if (username.equals(member1.getUsername())) {
				return member2;
			} else if (username.equals(member2.getUsername())) {
				return member1;
			}
			return null;
		}
		
		/**
		 * Removes a member (it also closes WebSocket) of the corresponding username.
		 * 
		 * @param username
		 */
		public void removeMember(@NotNull String username) {
			if (username.equals(member1.getUsername())) {
				member1.setUsername(null);
				RoomEndpoint.closeSession(member1.getSession());
				member1.setSession(null);
				member1.getUndeliveredMessages().clear();
			} else if (username.equals(member2.getUsername())) {
				member2.setUsername(null);
				RoomEndpoint.closeSession(member2.getSession());
				member2.setSession(null);
				member2.getUndeliveredMessages().clear();
			}
		}
		
		/**
		 * Indicates if the room has two members
		 * 
		 * @return
		 */
		public boolean isFull() {
			return this.member1.getUsername() != null && this.member2.getUsername() != null;
		}
		
		/**
		 * Indicates if the room is empty (no members)
		 * 
		 * @return
		 */
		public boolean isEmpty() {
			return this.member1.getUsername() == null && this.member2.getUsername() == null;
		}
		
		/**
		 * Indicates if the other member is waiting for the given username to join.
		 * 
		 * @param username
		 * @return
		 */
		public boolean isTheOtherMemberWaiting(@NotNull String username) {
			return (
					(this.member1.getUsername() != null && !username.equals(this.member1.getUsername())) ||
					(this.member2.getUsername() != null && !username.equals(this.member2.getUsername()))
					) && !isFull();
		}
		
		@Override
		public String toString() {
			return key + " -> " + getMember1().toString() + "-" + getMember2().toString();
		}
	}
	
	private RoomBean() {
	}
	
	public static RoomBean getRoomBean() {
		return singleton;
	}
	
	private void debug() {
		System.err.println("Current rooms: " + roomsByKey.size());
		for (Room r: roomsByKey.values()) {
			System.err.println(r);
		}
		for (Map.Entry<String,Room> e: roomsBySession.entrySet()) {
			System.err.println("  " + e.getKey() + " -> " + e.getValue());
		}
	}
	
	/**
	 * Checks if the other member is waiting for someone to join the room. This is used from
	 * the bean to detect whether the invitating call should be sent or not.
	 * 
	 * @param roomKey
	 * @param username
	 * @return
	 */
	public synchronized boolean isTheOtherMemberWaiting(String roomKey, String username) {
		Room room = roomsByKey.get(roomKey);
		return room != null && room.isTheOtherMemberWaiting(username);
	}
	
	/**
	 * Checks if the room is full with two members.
	 * 
	 * @param roomKey
	 * @return
	 */
	public synchronized boolean isTheRoomFull(String roomKey) {
		Room room = roomsByKey.get(roomKey);
		//if room it is full
		return room != null && room.isFull();
	}
	
	/**
	 * Connects a member to the corresponding room. If the room doesn't exist it is created, and if
	 * there were messages for that user enqueued they are sent.
	 * 
	 * @param roomKey
	 * @param username
	 * @param session
	 */
	public synchronized void connect(String roomKey, String username, Session session) {
		Room room = roomsByKey.get(roomKey);
		if (room == null) {
			//create new room key
			room = new Room(roomKey);
			room.addMember(username, session);
			roomsByKey.put(roomKey, room);
			roomsBySession.put(session.getId(), room);
		} else if (!room.isFull()) {
			//only connect if it is not full
			room.addMember(username, session);
			roomsBySession.put(session.getId(), room);
		} 
		System.err.println("connect");
		debug();
	}
	
	/**
	 * Disconnects a member for a WebSocket session. It looks for the concrete room and member using
	 * the roomsBySession list.
	 * 
	 * @param session
	 */
	public synchronized void disconnect(Session session) {
		Room room = roomsBySession.get(session.getId());
		if (room != null) {
			RoomMember member = room.getMember(session);
			if (member != null) {
				disconnect(room, member);
			}
		}
	}
	
	/**
	 * Disconnects a member by room key and username. It looks for the concrete room and member using 
	 * the roomsByKey list.  
	 * 
	 * @param roomKey
	 * @param username
	 */
	public synchronized void disconnect(String roomKey, String username) {
		Room room = roomsByKey.get(roomKey);
		if (room != null) {
			RoomMember member = room.getMember(username);
			if (member != null) {
				disconnect(room, member);			
			}
		}
	}

	/**
	 * Disconnects a RoomMember from a room.
	 * 
	 * @param room
	 * @param member
	 */
	private void disconnect(@NotNull Room room, @NotNull RoomMember member) {
		RoomMember otherMember = room.getOtherMember(member.getUsername());
		roomsBySession.remove(member.getSession().getId());
		room.removeMember(member.getUsername());
		if (otherMember != null && otherMember.getUsername() != null) {
			JsonObject bye = Json.createObjectBuilder().add("type", "bye").build();
			RoomEndpoint.send(otherMember.getSession(), bye);
		} else {
			//it is empty
			roomsByKey.remove(room.getKey());
		}
		System.err.println("disconnect");
		debug();
	}
	
	/**
	 * Send a json message to the other member in the room. If the other member is not connected the
	 * message is enqueued and sent when it reconnects.
	 * 
	 * @param session
	 * @param data
	 */
	public synchronized void sendToTheOther(Session session, JsonObject data) {
		System.err.println("sendToTheOther");
		Room room = roomsBySession.get(session.getId());
		if (room != null) {
			RoomMember otherMember = room.getOtherMember(session);
			if (otherMember != null && otherMember.getSession() != null) {
				System.err.println("Sending message to username=" + otherMember.getUsername());
				RoomEndpoint.send(otherMember.getSession(), data);
			} else if (otherMember != null) {
				System.err.println("Saving message to username=" + otherMember.getUsername());
				otherMember.getUndeliveredMessages().add(data);
			}
		}
		debug();
	}
}
