// Stand-in for Cloud Firestore (com.google.firebase.firestore), a database service that is not
// rebuilt here: documents are kept in memory per database name. A run or a test adds a document
// as the Partner Hub would, with collection(path).document(id).set(data); snapshot listeners get
// ADDED / REMOVED changes on the main thread as documents enter and leave their query.
package com.google.firebase.firestore

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp

class FirebaseFirestore private constructor() {
    private val collections = HashMap<String, LinkedHashMap<String, Map<String, Any>>>()
    private val registrations = mutableListOf<SnapshotRegistration>()
    private val mainHandler = Handler(Looper.getMainLooper())

    fun collection(collectionPath: String): CollectionReference = CollectionReference(this, collectionPath)

    /** Writes data (null deletes), or with merge adds it to the existing document, then tells the listeners. */
    internal fun write(path: String, id: String, data: Map<String, Any>?, merge: Boolean): Task<Void> = synchronized(this) {
        val docs = collections.getOrPut(path) { LinkedHashMap() }
        val old = docs[id]
        if (merge && old == null) {
            return Tasks.forException(FirebaseFirestoreException("NOT_FOUND: no document to update: $path/$id"))
        }
        // Merge replaces top-level keys only; Firestore's update reads dotted keys as nested field
        // paths.
        if (data == null) docs.remove(id) else docs[id] = if (merge) old!! + data else data.toMap()
        registrations.filter { it.query.path == path }.forEach { it.refresh(docs, initial = false) }
        Tasks.forResult(null)
    }

    internal fun read(path: String, id: String): Map<String, Any>? = synchronized(this) { collections[path]?.get(id) }

    internal fun listen(query: Query, listener: EventListener<QuerySnapshot>): ListenerRegistration = synchronized(this) {
        val registration = SnapshotRegistration(query, listener)
        registrations += registration
        registration.refresh(collections[query.path].orEmpty(), initial = true)
        registration
    }

    private inner class SnapshotRegistration(
        val query: Query,
        private val listener: EventListener<QuerySnapshot>,
    ) : ListenerRegistration {
        private var last: Map<String, Map<String, Any>> = emptyMap()
        @Volatile private var active = true

        /** Compares the query's result with the last one and posts what entered and what left. */
        fun refresh(docs: Map<String, Map<String, Any>>, initial: Boolean) {
            val now = docs.filterValues { query.matches(it) }
            // A document that changes but still matches gives no event; Firestore would report
            // MODIFIED.
            val changes = (last.keys - now.keys).map { DocumentChange(DocumentChange.Type.REMOVED, QueryDocumentSnapshot(it, last.getValue(it))) } +
                (now.keys - last.keys).map { DocumentChange(DocumentChange.Type.ADDED, QueryDocumentSnapshot(it, now.getValue(it))) }
            last = now
            if (!initial && changes.isEmpty()) return
            mainHandler.post { if (active) listener.onEvent(QuerySnapshot(changes), null) }
        }

        override fun remove() {
            active = false
            synchronized(this@FirebaseFirestore) { registrations.remove(this) }
        }
    }

    companion object {
        private val instances = HashMap<String, FirebaseFirestore>()

        @JvmStatic
        @Synchronized
        fun getInstance(app: FirebaseApp, database: String): FirebaseFirestore =
            instances.getOrPut(database) { FirebaseFirestore() }
    }
}

open class Query internal constructor(
    internal val firestore: FirebaseFirestore,
    internal val path: String,
    private val filters: List<(Map<String, Any>) -> Boolean>,
) {
    /**
     * Kotlin == makes missing fields match null and Int never equal Long; Firestore compares
     * numbers by value.
     */
    fun whereEqualTo(field: String, value: Any?): Query =
        Query(firestore, path, filters + { it[field] == value })

    fun whereArrayContains(field: String, value: Any): Query =
        Query(firestore, path, filters + { (it[field] as? Collection<*>)?.contains(value) == true })

    internal fun matches(data: Map<String, Any>): Boolean = filters.all { it(data) }

    fun addSnapshotListener(listener: EventListener<QuerySnapshot>): ListenerRegistration =
        firestore.listen(this, listener)
}

class CollectionReference internal constructor(firestore: FirebaseFirestore, path: String) :
    Query(firestore, path, emptyList()) {
    fun document(documentPath: String): DocumentReference = DocumentReference(firestore, path, documentPath)
}

class DocumentReference internal constructor(
    private val firestore: FirebaseFirestore,
    private val path: String,
    val id: String,
) {
    /** Creates or replaces the document (how the Partner Hub queues a job). */
    fun set(data: Map<String, Any>): Task<Void> = firestore.write(path, id, data, merge = false)

    /** Fails when the document does not exist. */
    fun update(data: Map<String, Any>): Task<Void> = firestore.write(path, id, data, merge = true)

    fun delete(): Task<Void> = firestore.write(path, id, null, merge = false)

    fun get(): Task<DocumentSnapshot> = Tasks.forResult(DocumentSnapshot(id, firestore.read(path, id)))
}

/** A document as read; data is null when it does not exist. */
open class DocumentSnapshot internal constructor(val id: String, open val data: Map<String, Any>?)

class QueryDocumentSnapshot internal constructor(id: String, override val data: Map<String, Any>) :
    DocumentSnapshot(id, data)

class QuerySnapshot internal constructor(val documentChanges: List<DocumentChange>)

class DocumentChange internal constructor(val type: Type, val document: QueryDocumentSnapshot) {
    enum class Type { ADDED, REMOVED }
}

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

fun interface ListenerRegistration {
    fun remove()
}

class FirebaseFirestoreException(message: String) : Exception(message)
