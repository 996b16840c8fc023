package org.dalnevio.commonpass.sqldelight

import com.squareup.sqldelight.ColumnAdapter
import com.squareup.sqldelight.Query
import com.squareup.sqldelight.Transacter
import com.squareup.sqldelight.TransactionWithoutReturn
import com.squareup.sqldelight.runtime.coroutines.asFlow
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext
import com.squareup.sqldelight.runtime.coroutines.mapToList as mapToListIn

/**
 * Stores an enum by its name; a stored name that no value has makes decode throw.
 */
class EnumColumnAdapter<T : Enum<T>>(private val enumValues: Array<out T>) : ColumnAdapter<T, String> {
    override fun decode(databaseValue: String): T = enumValues.first { it.name == databaseValue }

    override fun encode(value: T): String = value.name
}

/**
 * Emits the query now and again each time its tables change.
 */
fun <T : Any> Query<T>.toFlow(): Flow<Query<T>> = asFlow()

/**
 * Runs each emitted query on Dispatchers.Default.
 */
fun <T : Any> Flow<Query<T>>.mapToList(): Flow<List<T>> = mapToListIn(Dispatchers.Default)

/**
 * Runs body as one transaction on the given context, suspending the caller until it ends.
 */
suspend fun Transacter.transactionWithContext(
    coroutineContext: CoroutineContext,
    noEnclosing: Boolean = false,
    body: TransactionWithoutReturn.() -> Unit
) {
    withContext(coroutineContext) {
        this@transactionWithContext.transaction(noEnclosing) { body() }
    }
}
