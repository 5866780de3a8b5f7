/*
 * Gives an implementing entity a mutable Long id and date.
 */
package com.melrinia.vestochka.data.db.entity

interface IBaseEntity {
    var id: Long
    var date: Long
}
