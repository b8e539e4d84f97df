/*
 * Checks that HootFactory hands out one shared backend whose canned data echoes a user's number
 * and returns a sample message, and that the JSON parser builds a user from a CreateUser reply.
 * Also checks that inserting a list of messages skips one matching a stored row and returns only
 * the messages it inserted.
 */
package com.jalvito.hoot.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.jalvito.hoot.HootTestBase;
import com.jalvito.hoot.api.json.JsonResponseParser;
import com.jalvito.hoot.model.HootMessage;
import com.jalvito.hoot.model.HootUser;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The canned backend and the CreateUser parser; and how stored messages are not stored twice. */
public class HootFactoryTest extends HootTestBase {

  @Test
  public void cannedBackendAndCreateUserParser() {
    IHoot impl = HootFactory.getImpl();
    // The same instance comes back on every call.
    assertSame(impl, HootFactory.getImpl());
    assertEquals("5551234567", impl.createUser("5551234567", "key").getNumber());
    List<HootMessage> latest = impl.getLatestMessages();
    assertEquals("Test User", latest.get(0).getSenderName());
    // Nothing from the canned list comes back from the insert.
    assertTrue(HootFactory.insertHootMessages(app, latest).isEmpty());

    JsonResponseParser parser = new JsonResponseParser();
    HootUser user = parser.parseCreateUserResponse(
        new ByteArrayInputStream("{\"userId\":42,\"pushServiceKey\":\"apid-1\"}".getBytes()));
    // The user id lands in the number field as text; a reply without pushServiceKey parses to
    // null.
    assertEquals("42", user.getNumber());
    assertEquals("apid-1", user.getPushKey());
    assertNull(parser.parseCreateUserResponse(new ByteArrayInputStream("{\"userId\":42}".getBytes())));
  }

  @Test
  public void insertingSkipsAMessageAlreadyStored() {
    long sent = 1300000000000L;
    storeMessage("5551110000", "Bob", "http://localhost:8888/hoot-audio/a", false, sent, null, 3);

    HootMessage again = new HootMessage(0, "5551110000", "Bob", "http://localhost:8888/hoot-audio/a",
        true, false, sent, null, false, null, false, 3);
    HootMessage other = new HootMessage(0, "5552220000", "Cy", "http://localhost:8888/hoot-audio/b",
        true, false, sent, null, false, null, false, 3);
    // Only other is new, so one message comes back; again is not inserted but takes the stored
    // row's id.
    assertEquals(1, HootFactory.insertHootMessages(app, Arrays.asList(again, other)).size());
    assertTrue(again.getId() > 0);
    assertEquals(2, HootFactory.getAllMessages(app).size());
  }
}
