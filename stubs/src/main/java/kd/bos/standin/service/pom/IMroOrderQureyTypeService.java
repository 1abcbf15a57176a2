// Small working replacement of the order application's (pom) MRO order query service: the MRO orders of a project
// are the rows of pom_mroorder whose project is the project.
package kd.bos.standin.service.pom;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.standin.Rows;

public class IMroOrderQureyTypeService {
    /** The number of MRO orders of each project. */
    public Map<Long, Integer> countMroOrder(Set<Long> projectIds) {
        Map<Long, Integer> counts = new HashMap<>();
        for (Long id : projectIds) {
            counts.put(id, Rows.load("pom_mroorder", new QFilter("project", "=", id).toArray()).size());
        }
        return counts;
    }
}
