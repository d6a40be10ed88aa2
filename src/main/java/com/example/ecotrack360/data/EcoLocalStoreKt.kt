@file:JvmName("EcoLocalStoreKt")

package com.example.ecotrack360.data

// Next free id after the largest one, never below 1.
fun nextId(ids: List<Long>): Long = maxOf(1L, (ids.maxOrNull() ?: 0L) + 1L)
