/*
 * Turns an item-based content-type function into an index-based one through items[index].
 */
package snr.keikopos.feature.ppob

class PpobHargaProdukContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {

    override operator fun invoke(index: Int): Any? {
        return this.contentType(items[index])
    }
}
