/*
 * Pairs a user count with a sample tally that starts at 1. Equality and hashing use only the user
 * count, and equals also accepts any Number whose int value equals that count, so such objects
 * compare by users alone.
 */
package com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity;

class UserLevelSamples
{
        UserLevelSamples(int users)
        {
            _users = users;
            _samples = 1;
        }

        public int getUsers()
        {
            return _users;
        }

        public boolean equals(Object obj)
        {
            if (obj instanceof UserLevelSamples)
            {
                UserLevelSamples ul = (UserLevelSamples)obj;
                return _users == ul._users;
            }
            else if (obj instanceof Number)
            {
                return ((Number)obj).intValue() == _users;
            }
            else
            {
                return false;
            }
        }

        @Override
        public int hashCode()
        {
            return _users;
        }

        public int _users;
        public int _samples;
    }
