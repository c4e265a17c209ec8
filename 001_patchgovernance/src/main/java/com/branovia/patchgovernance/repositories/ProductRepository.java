/*
 * JPQL queries over product names: a sorted distinct list of all names, and the subset of given
 * names that exist. For example, [A, B] with only A stored gives {A}.
 */
package com.branovia.patchgovernance.repositories;

import com.branovia.patchgovernance.entities.Product;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface ProductRepository extends JpaRepository<Product, Long> {

    /**
     * Distinct, non-null names in alphabetical order.
     */
    @Query("select distinct p.name from Product p where p.name is not null order by p.name")
    List<String> readUniqueProductNames();

    /** The given names that some product has. */
    @Query("select distinct p.name from Product p where p.name in ?1")
    Set<String> validateProductsExist(Collection<String> products);
}
