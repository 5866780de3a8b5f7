/*
 * Declares an empty public class whose only member is a public no-argument constructor.
 */
package com.melrinia.vestochka.data.db.entity;

public class DateEntity_$$ExternalSynthetic0 {
    public DateEntity_$$ExternalSynthetic0() {
    }
}
