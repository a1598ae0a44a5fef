/*
 * Turns an item-based key function into an index-based one through items[index].
 */
package snr.keikopos.feature.ppob

class PpobHargaProdukKey(
    private val key: (Any?) -> Any,
    private val items: List<*>,
) : (Int) -> Any {

    override fun invoke(index: Int): Any {
        return this.key(items[index])
    }
}
