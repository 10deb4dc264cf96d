/*
 * Small working in-memory replacement for Cloud Firestore: documents by path in collections,
 * generated ids, set, update, add, batch commit, snapshot listeners that fire on attach and on
 * every change, FieldValue.serverTimestamp and arrayUnion. Whole numbers are kept as Long, as
 * Firestore returns them. Nothing is kept after the process ends.
 */
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.taskOf
import com.google.firebase.Firebase
import java.util.Date
import java.util.UUID

class FirebaseFirestoreException(message: String) : Exception(message)

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

class FieldValue private constructor(internal val elements: List<Any?>?) {
    companion object {
        /**
         * This is stored as the local time in a java.util.Date when the write is made, where
         * Firestore sets the server's time and gives it back as a Timestamp.
         */
        fun serverTimestamp(): FieldValue = FieldValue(null)
        fun arrayUnion(vararg elements: Any?): FieldValue = FieldValue(elements.toList())
    }
}

class DocumentSnapshot internal constructor(val id: String, val data: Map<String, Any>?)

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>)

class FirebaseFirestore internal constructor() {
    private val docs = linkedMapOf<String, Map<String, Any>>()
    private val listeners = mutableListOf<() -> Unit>()

    fun collection(path: String) = CollectionReference(this, path)
    fun batch() = WriteBatch(this)

    internal fun read(path: String): Map<String, Any>? = docs[path]
    internal fun children(path: String): List<DocumentSnapshot> =
        docs.filterKeys { it.substringBeforeLast('/') == path }.map { (k, v) -> DocumentSnapshot(k.substringAfterLast('/'), v) }

    internal fun listen(fire: () -> Unit) {
        listeners += fire
        fire()
    }

    /** Applies the writes together, then tells every listener once. */
    internal fun commit(writes: List<Pair<String, (Map<String, Any>?) -> Map<String, Any>>>) {
        writes.forEach { (path, change) -> docs[path] = change(docs[path]) }
        listeners.toList().forEach { it() }
    }

    /** Resolves FieldValues against the stored value and stores numbers as Firestore does. */
    internal fun store(value: Any?, old: Any?): Any? = when (value) {
        is FieldValue -> value.elements?.let { add ->
            val list = (old as? List<*>).orEmpty()
            list + add.map { store(it, null) }.filter { it !in list }
        } ?: Date()
        is Int, is Short, is Byte -> (value as Number).toLong()
        is Float -> value.toDouble()
        is Map<*, *> -> value.entries.associate { (k, v) -> k.toString() to store(v, null) }
        is List<*> -> value.map { store(it, null) }
        else -> value
    }

    internal fun fields(data: Map<String, Any?>, old: Map<String, Any>?): Map<String, Any> {
        val out = LinkedHashMap(old.orEmpty())
        // A null value drops the field here, where Firestore keeps the field set to null.
        data.forEach { (k, v) -> store(v, old?.get(k))?.let { out[k] = it } ?: out.remove(k) }
        return out
    }

    internal companion object {
        val instance = FirebaseFirestore()
        fun newId(): String = UUID.randomUUID().toString().replace("-", "").take(20)
    }
}

class CollectionReference internal constructor(private val db: FirebaseFirestore, private val path: String) {
    fun document(): DocumentReference = document(FirebaseFirestore.newId())
    fun document(id: String) = DocumentReference(db, "$path/$id")

    fun add(data: Map<String, Any?>): Task<DocumentReference> {
        val ref = document()
        return taskOf { ref.set(data).result; ref }
    }

    /**
     * The listener fires at once on the calling thread and can never be removed, since nothing is
     * returned, where Firestore returns a ListenerRegistration to detach it.
     */
    fun addSnapshotListener(listener: EventListener<QuerySnapshot>) =
        db.listen { listener.onEvent(QuerySnapshot(db.children(path)), null) }
}

class DocumentReference internal constructor(private val db: FirebaseFirestore, internal val path: String) {
    val id: String get() = path.substringAfterLast('/')

    fun collection(name: String) = CollectionReference(db, "$path/$name")

    fun set(data: Map<String, Any?>): Task<Void?> = taskOf { db.commit(listOf(path to { _ -> db.fields(data, null) })); null }

    fun update(data: Map<String, Any?>): Task<Void?> = taskOf {
        if (db.read(path) == null) throw FirebaseFirestoreException("NOT_FOUND: no document at $path")
        db.commit(listOf(path to { old -> db.fields(data, old) }))
        null
    }

    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>) =
        db.listen { listener.onEvent(DocumentSnapshot(id, db.read(path)), null) }
}

class WriteBatch internal constructor(private val db: FirebaseFirestore) {
    private val writes = mutableListOf<Pair<String, (Map<String, Any>?) -> Map<String, Any>>>()

    fun set(ref: DocumentReference, data: Map<String, Any?>): WriteBatch {
        writes += ref.path to { _ -> db.fields(data, null) }
        return this
    }

    fun commit(): Task<Void?> = taskOf { db.commit(writes.toList()); null }
}

val Firebase.firestore: FirebaseFirestore get() = FirebaseFirestore.instance
