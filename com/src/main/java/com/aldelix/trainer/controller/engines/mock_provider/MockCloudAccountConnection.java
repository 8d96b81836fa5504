/*
 * Connects the application to a mock account: it creates MockCloudEngineGroup instances and offers
 * no launch recipes.
 */
package com.aldelix.trainer.controller.engines.mock_provider;

import com.aldelix.trainer.controller.engines.CloudAccountConnection;
import com.aldelix.trainer.controller.engines.CloudEngineGroup;
import com.aldelix.trainer.controller.engines.CloudMachineLaunchRecipe;

import java.util.Collection;
import java.util.Collections;

/**
 * Tracks a connection to a fake representation of a cloud provider.
 *
 */
class MockCloudAccountConnection extends CloudAccountConnection<MockCloudEngineConfiguration> {

    public MockCloudAccountConnection(MockCloudAccountConfiguration account) {
        super(account);
    }

    /**
     * Each call builds a new, empty group bound to this connection's account.
     */
    @Override
    public CloudEngineGroup<MockCloudEngineConfiguration> createNewEngineGroup() {
        return new MockCloudEngineGroup(this);
    }

    /**
     * Mock engines are launched by the account's launcher rather than from recipes, so the list is
     * empty.
     */
    @Override
    public Collection<? extends CloudMachineLaunchRecipe> getCloudLaunchRecipes() throws Exception {
        return Collections.emptyList();
    }
}
