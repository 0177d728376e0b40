/*
 * Copies a collection's elements into an Object array, either a new one or a caller-supplied one
 * that is reused when large enough. Both versions size from size() but trust the iterator: they
 * grow the array when more elements arrive and trim it when fewer do, so the result holds exactly
 * the iterated elements.
 */
package app.support

private val emptyArray = arrayOfNulls<Any>(0)

fun Collection<*>.toArray(): Array<Any?> {
    val thisCollection = this
    if (thisCollection.isEmpty()) return emptyArray
    val iterator = thisCollection.iterator()
    // size() reported elements but the iterator yields none, so the shared empty array is
    // returned.
    if (!iterator.hasNext()) return emptyArray
    var result = arrayOfNulls<Any>(thisCollection.size)
    var i = 0
    while (true) {
        result[i++] = iterator.next()
        if (i >= result.size) {
            if (!iterator.hasNext()) return result
            // Grows by about half: for i = 4, (4*3+1) ushr 1 = 6. If the result is not above i, as
            // when i*3+1 overflows, the size jumps to Int.MAX_VALUE - 2, and it throws once i
            // already reaches that.
            var newSize = i * 3 + 1 ushr 1
            if (newSize <= i) {
                if (i >= Int.MAX_VALUE - 2) throw OutOfMemoryError()
                newSize = Int.MAX_VALUE - 2
            }
            result = result.copyOf(newSize)
        } else {
            if (!iterator.hasNext()) return result.copyOf(i)
        }
    }
}

fun Collection<*>.toArray(array: Array<Any?>): Array<Any?> {
    val thisCollection = this
    if (thisCollection.isEmpty()) {
        if (array.isNotEmpty()) array[0] = null
        return array
    }
    val iterator = thisCollection.iterator()
    if (!iterator.hasNext()) {
        if (array.isNotEmpty()) array[0] = null
        return array
    }
    // A too-small array is replaced by a new one of the same component type, sized from size().
    var result = if (thisCollection.size <= array.size) array else java.lang.reflect.Array.newInstance(array::class.java.componentType, thisCollection.size) as Array<Any?>
    var i = 0
    while (true) {
        result[i++] = iterator.next()
        if (i >= result.size) {
            if (!iterator.hasNext()) return result
            var newSize = i * 3 + 1 ushr 1
            if (newSize <= i) {
                if (i >= Int.MAX_VALUE - 2) throw OutOfMemoryError()
                newSize = Int.MAX_VALUE - 2
            }
            result = result.copyOf(newSize)
        } else {
            if (!iterator.hasNext()) { // fewer elements than the array holds
                if (result === array) {
                    // In the reused array, a null after the last element marks where the
                    // collection ended.
                    array[i] = null
                    return array
                }
                return result.copyOf(i)
            }
        }
    }
}
