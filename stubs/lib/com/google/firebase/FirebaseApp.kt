// Stand-in for Firebase core (com.google.firebase), a sign-in and database service that is not
// rebuilt here: the default app and Timestamp, as PrintQueueService uses them.
package com.google.firebase

/** The default app; the stand-in needs no configuration. */
class FirebaseApp private constructor() {
    companion object {
        private val DEFAULT = FirebaseApp()

        /**
         * Never throws; Firebase's throws when uninitialized.
         */
        @JvmStatic
        fun getInstance(): FirebaseApp = DEFAULT
    }
}

/** A point in time: seconds and nanoseconds since the epoch. */
class Timestamp(val seconds: Long, val nanoseconds: Int) {
    companion object {
        @JvmStatic
        fun now(): Timestamp {
            val millis = System.currentTimeMillis()
            return Timestamp(Math.floorDiv(millis, 1000L), Math.floorMod(millis, 1000L).toInt() * 1_000_000)
        }
    }
}
