package com.branovia.patchgovernance.services.advisories.dtos.cvrf;

import com.branovia.patchgovernance.services.advisories.dtos.cvrf.vulnerability.Vulnerability;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

// A CVRF document (root element cvrfdoc), reduced to its vulnerabilities.
@Data
@NoArgsConstructor
public class Cvrfdoc {
    private List<Vulnerability> vulnerabilities = new ArrayList<>();
}
