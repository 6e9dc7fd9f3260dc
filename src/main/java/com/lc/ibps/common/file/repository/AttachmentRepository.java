/*
 * Reads FILE_ATTACHMENT with JdbcTemplate and maps each row to AttachmentPo through the aliases in
 * SELECT. query builds a filtered, counted page; get and findOne return one row or null; findByIds
 * fetches a set of ids. Attachment relies on get and findOne for its lookups.
 */
package com.lc.ibps.common.file.repository;

import com.lc.ibps.api.base.query.PageList;
import com.lc.ibps.api.base.query.PageResult;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.api.base.query.QueryOP;
import com.lc.ibps.common.file.persistence.entity.AttachmentPo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

/** Reads the attachment records. */
@Repository
public class AttachmentRepository {

	/**
	 * Each alias equals an AttachmentPo property name, which is how BeanPropertyRowMapper fills
	 * the bean.
	 */
	private static final String SELECT = "SELECT ID_ id, FILE_NAME_ fileName, EXT_ ext, TOTAL_BYTES_ totalBytes, "
			+ "FILE_PATH_ filePath, MD5_ md5, IS_FAIL_ isFail, CREATOR_ creator, CREATE_TIME_ createTime FROM FILE_ATTACHMENT";
	/**
	 * The column names that filter conditions may use. Names are upper-cased before the check, so
	 * "md5_" is accepted as MD5_.
	 */
	private static final Set<String> COLUMNS = Set.of("ID_", "FILE_NAME_", "EXT_", "TOTAL_BYTES_", "FILE_PATH_", "MD5_",
			"IS_FAIL_", "CREATOR_", "CREATE_TIME_");
	private static final RowMapper<AttachmentPo> MAPPER = new BeanPropertyRowMapper<>(AttachmentPo.class);

	private final JdbcTemplate jdbcTemplate;

	public AttachmentRepository(JdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
	}

	/** The filter's page of the records that meet all its conditions, newest first. */
	public List<AttachmentPo> query(QueryFilter queryFilter) {
		StringBuilder where = new StringBuilder();
		List<Object> args = new ArrayList<>();
		for (QueryFilter.Condition condition : queryFilter.getConditions()) {
			// String.valueOf turns a null name into "null", which then fails the column check.
			String column = String.valueOf(condition.name()).toUpperCase();
			if (!COLUMNS.contains(column)) {
				throw new IllegalArgumentException("Unknown column: " + condition.name());
			}
			// LIKE wraps the value in % for a substring match; every other operator becomes plain
			// equality.
			boolean like = condition.op() == QueryOP.LIKE;
			where.append(where.length() == 0 ? " WHERE " : " AND ").append(column).append(like ? " LIKE ?" : " = ?");
			args.add(like ? "%" + condition.value() + "%" : condition.value());
		}
		// The count binds the same conditions before the paging arguments are appended, so it is
		// the total across all pages.
		Long total = jdbcTemplate.queryForObject("SELECT COUNT(*) FROM FILE_ATTACHMENT" + where, Long.class,
				args.toArray());
		int page = queryFilter.getPage(), limit = queryFilter.getLimit();
		args.add(limit);
		// The offset is (page - 1) * limit, computed as a long. For example, page 3 with limit 20
		// gives LIMIT 20 OFFSET 40, and page 1 gives offset 0.
		args.add((long) (page - 1) * limit);
		// ID_ breaks ties between rows with the same create time, so the order between pages stays
		// fixed.
		List<AttachmentPo> rows = jdbcTemplate.query(SELECT + where + " ORDER BY CREATE_TIME_ DESC, ID_ LIMIT ? OFFSET ?",
				MAPPER, args.toArray());
		return new PageList<>(rows, new PageResult(page, limit, total));
	}

	public AttachmentPo get(String id) {
		return findOne("ID_ = ?", id);
	}

	public List<AttachmentPo> findByIds(List<String> ids) {
		// One mark per id, so three ids give "?,?,?".
		String marks = String.join(",", Collections.nCopies(ids.size(), "?"));
		return jdbcTemplate.query(SELECT + " WHERE ID_ IN (" + marks + ")", MAPPER, ids.toArray());
	}

	/** The first record meeting the condition, or null. */
	public AttachmentPo findOne(String condition, Object... args) {
		// The condition text is appended as given, and args bind its ? marks in order. When
		// several rows match, only the first returned is kept.
		List<AttachmentPo> rows = jdbcTemplate.query(SELECT + " WHERE " + condition, MAPPER, args);
		return rows.isEmpty() ? null : rows.get(0);
	}
}
