/*
 * Enumerates the Cartesian product of a list of lists. The recursive permute takes each value of
 * the current list in turn, pushes it on a stack, recurses into the next list and pops the value
 * again; each full combination goes to a Reciever. The collecting overload copies every
 * combination into a result list.
 */
package com.dalvinia.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.Stack;

public abstract class Permutator
{
    public static <T> void permute(List<? extends List<? extends T>> permutation, Reciever<T> reciever)
    {
        permute(permutation.listIterator(), new Stack<T>(), reciever);
    }

    public static <T> List<List<T>> permute(List<? extends List<? extends T>> permutation)
    {
        // The number of combinations is the product of the list sizes: an empty inner list yields
        // none, and an empty outer list yields one empty combination.
        int result_size = 1;
        for (List<? extends T> list : permutation)
        {
            result_size *= list.size();
        }

        final ArrayList<List<T>> results = new ArrayList<List<T>>(result_size);
        Reciever<T> r = new Reciever<T>()
        {
            public void processPermutation(List<T> result)
            {
                // The received list is a view of the shared stack that changes after this call, so
                // each combination must be copied.
                results.add(new ArrayList<T>(result));
            }
        };

        permute(permutation, r);
        return results;
    }

    private static <T> void permute(ListIterator<? extends List<? extends T>> i, Stack<T> result, Reciever<T> reciever)
    {
        if (!i.hasNext())
        {
            reciever.processPermutation(Collections.unmodifiableList(result));
        }
        else
        {
            List<? extends T> element = i.next();
            // For [[a,b],[1,2]] the combinations arrive in the order a1, a2, b1, b2.
            for (T value : element)
            {
                result.push(value);
                permute(i, result, reciever);
                result.pop();
            }
            // Stepping the iterator back restores its position for the loop at the previous level.
            i.previous();
        }
    }

    public interface Reciever<T>
    {
        public void processPermutation(List<T> permutation);
    }
}
