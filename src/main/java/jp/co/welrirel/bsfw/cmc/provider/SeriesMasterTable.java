package jp.co.welrirel.bsfw.cmc.provider;

/**
 * マスターシリーズテーブル (mst_series)
 *
 * The same table as SeriesTable, under the name that ContentItem reads.
 */
public class SeriesMasterTable extends SeriesTable {
}
