/*
 * Enumerates the task categories, including the online and optional variants.
 */
package com.example.nfc_plugin

enum class TypeTask{
    NORMAL,
    READ,

    ONLINERES,
    ONLINEWRITE,

    OPTIONAL,
    ONLINEOPTIONAL,
}
