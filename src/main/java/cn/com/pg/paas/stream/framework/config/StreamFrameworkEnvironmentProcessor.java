/*
 * Adds the classpath file /streaming.properties to the environment as a property source named
 * streaming, before the application context is built.
 */
package cn.com.pg.paas.stream.framework.config;

import java.io.InputStream;
import java.util.Properties;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.env.EnvironmentPostProcessor;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.PropertiesPropertySource;

/**
 * 往环境里面加载streaming的配置.
 */
public class StreamFrameworkEnvironmentProcessor implements EnvironmentPostProcessor {
    @Override
    public void postProcessEnvironment(ConfigurableEnvironment environment, SpringApplication application) {
        try {
            InputStream input = this.getClass().getResourceAsStream("/streaming.properties");
            //定义 Properties 集合
            Properties properties = new Properties();
            //将文件中的属性加载到集合中
            properties.load(input);
            PropertiesPropertySource propertySource = new PropertiesPropertySource("streaming", properties);
            // addLast gives these values the lowest precedence, so any other source defining the
            // same key wins. If the file is absent, the load throws, the error is printed and the
            // environment is left unchanged.
            environment.getPropertySources().addLast(propertySource);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
