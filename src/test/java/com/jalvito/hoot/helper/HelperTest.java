package com.jalvito.hoot.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.jalvito.hoot.HootTestBase;

import org.junit.Test;

/** The number and recipients rules that settings, sending and the message store rest on. */
public class HelperTest extends HootTestBase {

  @Test
  public void cleanNumberDropsPlusLeadingOneAndSeparators() {
    assertEquals("5551234567", Helper.cleanNumber("+1 (555) 123-4567"));
    assertEquals("5551234567", Helper.cleanNumber("555-123-4567"));
    assertEquals("23456", Helper.cleanNumber("123456"));
    assertEquals("", Helper.cleanNumber(""));
    assertNull(Helper.cleanNumber(null));
  }

  @Test
  public void recipientsRoundTripThroughTheirStoredString() {
    String stored = Helper.recipientsAsString(new String[] {"5551110000", "5552220000"});
    assertEquals("5551110000|5552220000|", stored);
    assertArrayEquals(new String[] {"5551110000", "5552220000"}, Helper.recipientsAsArray(stored));
    assertEquals("", Helper.recipientsAsString(null));
    assertEquals(0, Helper.recipientsAsArray("").length);
  }
}
