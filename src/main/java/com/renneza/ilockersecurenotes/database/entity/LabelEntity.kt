package com.renneza.ilockersecurenotes.database.entity

data class LabelEntity(
    var id: Long = 0,
    val name: String,
    val color: Int
) {

    /**
     * Equality and hashCode use only id, so two labels with the default id 0 compare equal
     * whatever their name or color.
     */
    override fun equals(other: Any?): Boolean {
        return if (other is LabelEntity) id == other.id
        else super.equals(other)
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }

    companion object {
        const val LABEL_TABLE = "label"
        const val LABEL_COLUMN_ID = "label_id"
        const val LABEL_COLUMN_NAME = "label_name"
        const val LABEL_COLUMN_COLOR = "label_color"
    }
}
