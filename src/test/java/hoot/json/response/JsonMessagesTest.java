/*
 * Checks that JSONTester.main prints its fixed round trip, and that Jackson writes and reads back
 * a Response holding either a GetMessagesResponse or an ErrorResponse. The first test swaps
 * System.out for a UTF-8 buffer and compares printed lines by index; the second serializes a
 * ReceivedMessage inside a Response and reads it back through a TypeReference so the wrapped type
 * survives.
 */
package hoot.json.response;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Date;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.junit.Test;

/** JSONTester's round trip, and the Response wrapping the app and its server share. */
public class JsonMessagesTest {

  @Test
  public void jsonTesterPrintsItsRoundTrip() throws Exception {
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // Autoflush is on, so every println reaches the buffer before it is read; the charset matches
    // the decoding below.
    System.setOut(new PrintStream(printed, true, "UTF-8"));
    try {
      JSONTester.main(new String[0]);
    } finally {
      // Restored in finally so a throwing main doesn't leave later tests printing into the buffer.
      System.setOut(out);
    }
    // Splitting on an optional carriage return makes the checks hold on either line ending;
    // indexes 5 and 10 go unchecked.
    String[] lines = printed.toString("UTF-8").split("\\r?\\n");
    assertEquals("1", lines[0]);
    assertEquals("[123456, 123456, 123456]", lines[1]);
    assertEquals("123123", lines[2]);
    assertEquals("pushKey", lines[3]);
    assertEquals("{\"msg\":\"Error Message\"}", lines[4]);
    // Only the error flag and the absent response key are checked, so field order in this JSON
    // line doesn't matter.
    assertTrue(lines[6].contains("\"isError\":true") && !lines[6].contains("\"response\""));
    assertEquals("Error Message", lines[7]);
    assertEquals("null", lines[8]);
    assertEquals("true", lines[9]);
    assertEquals("null", lines[11]);
    assertEquals("567", lines[12]);
    assertEquals("false", lines[13]);
  }

  @Test
  public void responsesKeepTheirTypeDatesAndArraysOrTheirError() throws Exception {
    ObjectMapper mapper = new ObjectMapper();
    ReceivedMessage sent = new ReceivedMessage("5551110000", new String[] {"5552220000"},
        new Date(1300000000000L), "http://localhost:8888/hoot-audio/hoot-1", 4L);
    String json = mapper.writeValueAsString(
        new Response<GetMessagesResponse>(new GetMessagesResponse(new ReceivedMessage[] {sent})));

    Response<GetMessagesResponse> read =
        mapper.readValue(json, new TypeReference<Response<GetMessagesResponse>>() {});
    assertFalse(read.isError());
    ReceivedMessage got = read.getResponse().getMessages()[0];
    // Jackson writes a Date as epoch milliseconds by default, so the exact value comes back.
    assertEquals(1300000000000L, got.getSentTime().getTime());
    assertArrayEquals(new String[] {"5552220000"}, got.getPhoneNumsOfOtherRecipients());
    assertEquals(Long.valueOf(4), got.getSeconds());

    Response<GetMessagesResponse> error = mapper.readValue(
        mapper.writeValueAsString(new Response<GetMessagesResponse>(new ErrorResponse("no user"))),
        new TypeReference<Response<GetMessagesResponse>>() {});
    assertTrue(error.isError());
    assertNull(error.getResponse());
    assertEquals("no user", error.getErrorResponse().getMsg());
  }
}
