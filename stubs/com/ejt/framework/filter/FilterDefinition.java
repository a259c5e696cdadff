// Stand-in for the maker's GUI framework (not available): the definition behind a class filter
// that the user edits.
package com.ejt.framework.filter;

public interface FilterDefinition {
}
