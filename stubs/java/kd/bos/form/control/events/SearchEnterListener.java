// Stand-in for the host's search-enter listener.
package kd.bos.form.control.events;

public interface SearchEnterListener {
    void search(SearchEnterEvent evt);

    default java.util.List<String> getSearchList(SearchEnterEvent evt) {
        return null;
    }
}
