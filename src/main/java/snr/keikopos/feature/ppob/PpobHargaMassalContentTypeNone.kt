package snr.keikopos.feature.ppob

// Default content type for every item: none.
object PpobHargaMassalContentTypeNone : (Any?) -> Any? {

    /**
     * Every item gets the same null, so no item is told apart by type.
     */
    override fun invoke(item: Any?): Any? {
        return null
    }
}
