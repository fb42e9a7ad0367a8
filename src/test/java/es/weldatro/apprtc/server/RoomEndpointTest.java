/*
 * Drives RoomEndpoint directly with Mockito sessions whose getBasicRemote returns a mock, then
 * reads what was sent by listing the arguments recorded on that mock. RoomBean comes from the
 * static getRoomBean, so its state is shared by all tests, and each test instance uses a fresh
 * random room key to keep rooms apart. join sends the JSON join message for a username. The tests
 * cover relaying, queueing until the second member joins, a full room, bye and close, malformed
 * input and the bean's room queries.
 */
package es.weldatro.apprtc.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockingDetails;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import es.weldatro.apprtc.ejb.RoomBean;

import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.websocket.RemoteEndpoint;
import javax.websocket.Session;

import org.junit.jupiter.api.Test;

/**
 * The room signalling as the server runs it: RoomEndpoint, the RoomBean singleton and mocked WebSocket sessions.
 */
class RoomEndpointTest {

	private static final String OFFER = "{\"type\":\"offer\",\"sdp\":\"v=0\"}";
	private static final String ANSWER = "{\"type\":\"answer\",\"sdp\":\"v=1\"}";
	private static final String BYE = "{\"type\":\"bye\"}";

	private final RoomEndpoint endpoint = new RoomEndpoint();
	private final RoomBean rooms = RoomBean.getRoomBean();
	private final String roomKey = UUID.randomUUID().toString();

	private static Session session() {
		Session session = mock(Session.class);
		// Gives each mocked session a distinct id.
		when(session.getId()).thenReturn(UUID.randomUUID().toString());
		// The same remote mock is returned on every call, so sent can read everything recorded on
		// it.
		when(session.getBasicRemote()).thenReturn(mock(RemoteEndpoint.Basic.class));
		return session;
	}

	/** The messages that the endpoint sent on the session, in order. */
	private static List<Object> sent(Session session) {
		// Takes argument 0 of every call on the remote mock, whatever the method; sendText(OFFER)
		// yields OFFER.
		return mockingDetails(session.getBasicRemote()).getInvocations().stream()
				.map(invocation -> invocation.getArgument(0)).collect(Collectors.toList());
	}

	private Session join(String username) {
		Session session = session();
		endpoint.onMessage("{\"type\":\"join\",\"roomKey\":\"" + roomKey + "\",\"username\":\"" + username + "\"}", session);
		return session;
	}

	@Test
	void relaysMessagesBetweenTheTwoMembers() {
		Session first = join("first");
		Session second = join("second");
		// The offer of second reaches first and the answer of first reaches second; neither gets
		// its own message back.
		endpoint.onMessage(OFFER, second);
		endpoint.onMessage(ANSWER, first);
		assertEquals(List.of(OFFER), sent(first));
		assertEquals(List.of(ANSWER), sent(second));
	}

	@Test
	void queuesMessagesUntilTheOtherMemberJoins() {
		Session first = join("first");
		// Messages from a lone member are held and delivered in order once the second joins, and
		// the sender gets nothing.
		endpoint.onMessage(OFFER, first);
		endpoint.onMessage(ANSWER, first);
		Session second = join("second");
		assertEquals(List.of(OFFER, ANSWER), sent(second));
		assertEquals(List.of(), sent(first));
	}

	@Test
	void ignoresAThirdJoinToAFullRoom() throws Exception {
		Session first = join("first");
		Session second = join("second");
		// A third join to a full room is ignored: its messages reach nobody and its session stays
		// open.
		Session third = join("third");
		endpoint.onMessage(OFFER, third);
		assertEquals(List.of(), sent(first));
		assertEquals(List.of(), sent(second));
		assertEquals(List.of(), sent(third));
		verify(third, never()).close();
	}

	@Test
	void byeAndClosingTellTheOtherMember() throws Exception {
		Session first = join("first");
		Session second = join("second");
		// bye closes the sender's session, and onClose then sends a bye to the remaining member.
		endpoint.onMessage(BYE, first);
		verify(first).close();
		endpoint.onClose(first);
		assertEquals(List.of(BYE), sent(second));

		// The third member takes the freed place; closing the second then closes that session and
		// sends bye to the third.
		Session third = join("third");
		endpoint.onClose(second);
		verify(second).close();
		assertEquals(List.of(BYE), sent(third));
	}

	@Test
	void dropsMessagesThatAreNotJsonOrHaveNoType() throws Exception {
		Session first = join("first");
		Session second = join("second");
		// Non-JSON text, an object without a type and an array are dropped without closing the
		// session, and a valid message afterwards is still relayed.
		endpoint.onMessage("not json", first);
		endpoint.onMessage("{\"sdp\":\"v=0\"}", first);
		endpoint.onMessage("[]", first);
		assertEquals(List.of(), sent(second));
		verify(first, never()).close();
		endpoint.onMessage(OFFER, first);
		assertEquals(List.of(OFFER), sent(second));
	}

	@Test
	void answersWhetherTheOtherMemberWaitsAndTheRoomIsFull() {
		// True only while a different user is waiting; once the first closes, the room is no
		// longer full and the second waits for a returning first.
		assertFalse(rooms.isTheOtherMemberWaiting(roomKey, "second"));
		Session first = join("first");
		assertTrue(rooms.isTheOtherMemberWaiting(roomKey, "second"));
		assertFalse(rooms.isTheOtherMemberWaiting(roomKey, "first"));
		assertFalse(rooms.isTheRoomFull(roomKey));
		join("second");
		assertTrue(rooms.isTheRoomFull(roomKey));
		assertFalse(rooms.isTheOtherMemberWaiting(roomKey, "third"));
		endpoint.onClose(first);
		assertFalse(rooms.isTheRoomFull(roomKey));
		assertTrue(rooms.isTheOtherMemberWaiting(roomKey, "first"));
	}
}
