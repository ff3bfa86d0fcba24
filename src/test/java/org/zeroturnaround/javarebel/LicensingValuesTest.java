package org.zeroturnaround.javarebel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class LicensingValuesTest {

  @Test
  void activationExceptionTextComesFromCodeOrMessage() {
    // A known fault code maps to fixed text; a code without its own text gives the generic
    // internal error naming the code, 25 here.
    assertEquals("The license has expired.", new Licensing.ActivationException(Licensing.ActivationException.LICENSE_EXPIRED, null).getErrorText());
    assertEquals("An internal license error(25) occurred",
        new Licensing.ActivationException(Licensing.ActivationException.OFFLINE_LEASES_FORBIDDEN, null).getMessage());
    // A message passed with the exception wins; a blank one falls back to the connection error
    // text.
    assertEquals("Refused", new Licensing.ActivationException(5, null, new LicensingMessage("Refused")).getMessage());
    assertEquals("Error connecting to License Server.", new Licensing.ActivationException(5, null, new LicensingMessage(" ")).getMessage());
  }

  @Test
  void typesAndSourcesAreFoundById() {
    assertEquals(LicenseType.FULL, LicenseType.findById(135));
    assertEquals("perpetual", LicenseType.findById(135).getName());
    // An unknown id gives null, not an exception; every source must round-trip through its id.
    assertNull(LicenseType.findById(0));
    for (LicenseSource source : LicenseSource.values()) {
      assertEquals(source, LicenseSource.findById(source.getId()));
    }
  }
}
