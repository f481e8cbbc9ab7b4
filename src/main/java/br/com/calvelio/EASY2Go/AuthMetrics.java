package br.com.calvelio.EASY2Go;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Classe para monitorar métricas de autenticação e performance
 */
public class AuthMetrics {
    private static final String TAG = "AuthMetrics";
    
    // Contadores de sessão
    private static final AtomicInteger totalRequests = new AtomicInteger(0);
    private static final AtomicInteger successfulRequests = new AtomicInteger(0);
    private static final AtomicInteger failedRequests = new AtomicInteger(0);
    private static final AtomicInteger retryAttempts = new AtomicInteger(0);
    
    // Métricas de tempo
    private static final AtomicLong totalResponseTime = new AtomicLong(0);
    
    /**
     * Registra uma nova requisição
     */
    public static void recordRequest() {
        totalRequests.incrementAndGet();
    }
    
    /**
     * Registra uma requisição bem-sucedida
     * @param responseTimeMs tempo de resposta em milissegundos
     */
    public static void recordSuccess(long responseTimeMs) {
        successfulRequests.incrementAndGet();
        totalResponseTime.addAndGet(responseTimeMs);
    }
    
    /**
     * Registra uma requisição que falhou
     */
    public static void recordFailure() {
        failedRequests.incrementAndGet();
    }
    
    /**
     * Registra uma tentativa de retry
     */
    public static void recordRetry() {
        retryAttempts.incrementAndGet();
    }
    
    /**
     * Loga as métricas de autenticação
     */
    public static void logMetrics() {
        // Each counter is read separately, so concurrent updates can leave the logged figures out
        // of step with one another.
        int total = totalRequests.get();
        int successful = successfulRequests.get();
        int failed = failedRequests.get();
        int retries = retryAttempts.get();
        // The sum holds only successful response times, so it is divided by the successes. For
        // example, 2 successes totalling 400 ms out of 4 requests logs 200 ms. No success logs 0.
        long avgResponseTime = successful > 0 ? totalResponseTime.get() / successful : 0;
        
        String metrics = String.format("Auth Metrics - Total: %d, Success: %d, Failed: %d, Retries: %d, Avg Response: %dms", 
                total, successful, failed, retries, avgResponseTime);
        
        // Emits nothing when DEBUG is off.
        Logger.performance(TAG, metrics);
    }
    
    /**
     * Reseta todas as métricas
     */
    public static void reset() {
        // The counters are not reset atomically as a group. A concurrent record call can land
        // between these sets.
        totalRequests.set(0);
        successfulRequests.set(0);
        failedRequests.set(0);
        retryAttempts.set(0);
        totalResponseTime.set(0);
    }
}
