/*
 * Describes one read against the local store: the view to use, the document type, an optional
 * identifier, equality filters, a limit, the sort field and direction, and a query id.
 * QueryBuilder collects these values and build() copies them into a new ContentQuery.
 * LocalContentStore uses the query id as the key for its cache of prepared queries, so two queries
 * sharing an id share the first one's view and settings.
 */
package se.lanteno.dynapp.content.local;

import java.util.Map;

public class ContentQuery {

	private final String viewName;
	private final String identifier;
	private final String type;
	/**
	 * Null means no limit; the store ignores it when an identifier is set and then fetches at most
	 * one row.
	 */
	private final Integer limit;
	/**
	 * Maps each field to its required value; the store's mapper drops every document whose field
	 * is not equal to the string given here.
	 */
	private final Map<String, String> filters;
	private String sortField;
	private boolean descending;
	private final String queryId;
	
	private ContentQuery(QueryBuilder builder) {
		this.viewName = builder.viewName;
		this.identifier = builder.identifier;
		this.type = builder.type;
		this.limit = builder.limit;
		this.filters = builder.filters;
		this.sortField = builder.sortField;
		this.descending = builder.descending;
		this.queryId = builder.queryId;
	}

	public String getViewName() {
		return viewName;
	}
	
	public String getIdentifier() {
		return identifier;
	}
	
	public String getType() {
		return type;
	}
	
	public Integer getLimit() {
		return limit;
	}
	
	public Map<String, String> getFilters() {
		return filters;
	}
	
	public static QueryBuilder builder() {
		return new QueryBuilder();
	}

	public boolean isDescending() {
		return descending;
	}

	/**
	 * Falls back to "lastmodified", the timestamp the store writes on every save, when no sort
	 * field was set.
	 */
	public String getSortField() {
		return sortField != null ? sortField : "lastmodified";
	}

    public String getQueryId() {
        return queryId;
    }
	
	public static final class QueryBuilder {
		private String viewName;
		private String identifier;
		private String type;
		private Integer limit;
		private Map<String, String> filters;
		private String sortField;
		private boolean descending;
        private String queryId;

		private QueryBuilder() {
		}
		
		public QueryBuilder setViewName(String viewName) {
		    this.viewName = viewName;
		    return this;
		}
		
		public QueryBuilder setIdentifier(String identifier) {
			this.identifier = identifier;
			return this;
		}
		
		public QueryBuilder setType(String type) {
			this.type = type;
			return this;
		}
		
		public QueryBuilder setLimit(Integer limit) {
			this.limit = limit;
			return this;
		}
		
		public QueryBuilder setFilters(Map<String, String> filters) {
			this.filters = filters;
			return this;
		}
		
		/**
		 * The query id is the only required value; a missing one throws, while every other field
		 * may stay null.
		 */
		public ContentQuery build() {
		    if (queryId == null) {
		        throw new RuntimeException("No query id");
		    }
			return new ContentQuery(this);
		}

		public QueryBuilder setSortField(String sortField) {
			this.sortField = sortField;
			return this;
		}

		public QueryBuilder setDescending(boolean descending) {
			this.descending = descending;
			return this;
		}

		public QueryBuilder setQueryId(String queryId) {
		    this.queryId = queryId;
		    return this;
		}

	}
}
