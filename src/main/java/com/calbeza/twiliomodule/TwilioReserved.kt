/*
 * Declares an empty class with no members, state or behaviour.
 */
package com.calbeza.twiliomodule

class TwilioReserved
