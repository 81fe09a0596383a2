// Stand-in for the host's org service interface.
package kd.bos.org.api;

import java.util.List;

public interface IOrgService {
    List<Long> getAllSubordinateOrgs(String viewNumber, List<Long> orgIds, boolean includeSelf);
}
